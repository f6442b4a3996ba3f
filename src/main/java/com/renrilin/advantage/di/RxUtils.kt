/*
 * Extension helpers for RxJava 2 that pick the threads a stream subscribes and delivers on, attach
 * a Timber error logger, and return the Disposable so callers can cancel. Two operators shape a
 * stream before this: one debounces only some items, the other resubscribes after errors with a
 * delay. The wrappers at the end forward to the subscribe* helpers under other names and shapes.
 */
package com.renrilin.advantage.di

import android.view.View
import com.jakewharton.rxbinding2.view.RxView
import io.reactivex.Completable
import io.reactivex.Maybe
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import timber.log.Timber
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

// Debounces only the items that match the predicate; all other items pass straight through.
fun <T : Any> Observable<T>.timeoutSplit(
    predicate: (T) -> Boolean,
    timeout: Long,
    unit: TimeUnit
): Observable<T> =
    publish { shared ->
        Observable.merge(
            shared.filter { predicate(it) }.debounce(timeout, unit),
            shared.filter { !predicate(it) }
        )
    }

// The retry delay grows with each resubscription and is never below ten times the base delay.
fun <T : Any> Observable<T>.retryWithBackoff(delay: Long): Observable<T> {
    // Created once per retryWithBackoff call, so every subscriber of the returned Observable
    // shares and advances the same count. With delay = 2 the first ten retries wait max(2k, 20) =
    // 20 s, and the eleventh waits 22 s.
    val attempts = AtomicInteger(0)
    // Each upstream error maps to one timer, and the timer's emission triggers the resubscription.
    // A timer never errors, so retrying never stops on its own.
    return retryWhen { errors ->
        errors.flatMap {
            Observable.timer(
                max(
                    delay * attempts.incrementAndGet(),
                    delay * 10
                ), TimeUnit.SECONDS
            )
        }
    }
}

/**
 * Work and callbacks both run on the io pool. Errors go only to the caller's onError and are not
 * logged here.
 */
fun <T> Single<T>.subscribeIoLogged(
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(Schedulers.io())
    .subscribe(
        { onNext(it) },
        { onError(it) }
    )

/**
 * Errors are only logged, so a failed Completable never reaches onNext.
 */
fun Completable.subscribeIoCompletable(
    onNext: () -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(Schedulers.io())
    .subscribe(
        { onNext() },
        { Timber.tag("Completable").e(it, "Completable") }
    )

fun <T> Maybe<T>.subscribeIoMaybe(
    onNext: (T) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(Schedulers.io())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Maybe").e(it, "Maybe") }
    )

fun <T> Observable<T>.subscribeIo(
    onNext: (T) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(Schedulers.io())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Observable").e(it, "Observable") }
    )

fun <T> Single<T>.subscribeIoSingle(
    onNext: (T) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(Schedulers.io())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Single").e(it, "Single") }
    )

/**
 * The source is subscribed on io, and results are handed to the Android main thread so onNext may
 * touch views.
 */
fun <T : Any> Maybe<T>.subscribeMainMaybe(
    onNext: (T) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Maybe").e(it, "Maybe") }
    )

fun <T> Observable<T>.subscribeMain(
    onNext: (T) -> Unit
): Disposable = this.subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Observable").e(it, "Observable") }
    )

fun <T> Single<T>.subscribeMainSingle(
    onNext: (T) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Single").e(it, "Single") }
    )

/**
 * Unlike subscribeIoLogged, this both logs the error and passes it on.
 */
fun <T> Single<T>.subscribeMainLogged(
    onNext: (T) -> Unit,
    onError: (Throwable) -> Unit
): Disposable = subscribeOn(Schedulers.io())
    .observeOn(AndroidSchedulers.mainThread())
    .subscribe(
        { onNext(it) },
        {
            // Logging comes first, so the error is recorded even if onError throws.
            Timber.tag("Single").e(it, "Single")
            onError(it)
        }
    )

/**
 * Callbacks are delivered on Schedulers.single(), one shared thread, so they run one at a time in
 * emission order.
 */
fun <T> Observable<T>.subscribeComputation(
    onNext: (T) -> Unit
): Disposable = this.subscribeOn(Schedulers.io())
    .observeOn(Schedulers.single())
    .subscribe(
        { onNext(it) },
        { Timber.tag("Observable").e(it, "Observable") }
    )

/**
 * After an accepted click, further clicks within 500 ms are dropped. No subscribeOn is applied, so
 * the click listener is set on the calling thread.
 */
fun View.subscribeClicks(
    onNext: () -> Unit
): Disposable = RxView.clicks(this)
    .throttleFirst(500L, TimeUnit.MILLISECONDS)
    .subscribe(
        { onNext() },
        { Timber.tag("clicks").e(it, "clicks") }
    )

// The names the app's classes subscribe by: each is the matching subscribe* above, as an
// extension or with the source as first argument.

@JvmName("subscribeObservableIoExtension")
fun <T> Observable<T>.subscribeObservableIo(onNext: (T) -> Unit): Disposable = subscribeIo(onNext)

fun <T> subscribeObservableIo(source: Observable<T>, onNext: (T) -> Unit): Disposable = source.subscribeIo(onNext)

fun <T> subscribeObservableMain(source: Observable<T>, onNext: (T) -> Unit): Disposable = source.subscribeMain(onNext)

fun <T> subscribeObservableComputation(source: Observable<T>, onNext: (T) -> Unit): Disposable =
    source.subscribeComputation(onNext)

/**
 * Both this extension and the two-argument function below compile to a JVM method taking a Single
 * and a function. The JvmName keeps those signatures apart. The Single is routed to
 * subscribeIoSingle.
 */
@JvmName("subscribeMaybeIoExtension")
fun <T> Single<T>.subscribeMaybeIo(onNext: (T) -> Unit): Disposable = subscribeIoSingle(onNext)

fun <T> subscribeMaybeIo(source: Single<T>, onNext: (T) -> Unit): Disposable = source.subscribeIoSingle(onNext)

/**
 * This overload takes a real Maybe and routes it to subscribeIoMaybe, which calls onNext only when
 * a value is emitted.
 */
fun <T> subscribeMaybeIo(source: Maybe<T>, onNext: (T) -> Unit): Disposable = source.subscribeIoMaybe(onNext)
