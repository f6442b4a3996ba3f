/*
 * Tracks whether the internet is reachable while the app is awake and publishes the result as a
 * ConnectionStatus through a BehaviorSubject. The app-state stream is switch-mapped. AWAKE starts
 * a polling loop that tries a primary host and then a fallback host. Any other state emits a
 * single false, and switchMap disposes of the running poll. publishState turns each Boolean into
 * Connected or NotConnected, and only changes of state are written to the log history. The three
 * public accessors all return the same subject.
 */
package com.renrilin.advantage.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.renrilin.advantage.OutgoingAddress
import com.renrilin.advantage.di.LogHistory
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.services.AppLifeCycle
import io.reactivex.Observable
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import lifecycle.AppState
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.TimeUnit

class InternetMonitor(private val context: Context,
                      appLifeCycle: AppLifeCycle,
                      private val localLogs: LogHistory) {
    /**
     * New subscribers receive the latest status at once; nothing is replayed until the first app
     * state has produced a result.
     */
    private val connectionSubject = BehaviorSubject.create<ConnectionStatus>()

    init {
        // distinctUntilChanged stops a repeated AWAKE from tearing down and restarting the polling
        // loop.
        val appStates = appLifeCycle.getAppStates().distinctUntilChanged()
        val connectionStates = appStates.switchMap {
            when (it) {
                //app is awake
                AppState.AWAKE -> {
                    log("App is awake - checking for internet")
                    observeInternet()
                }
                //app is asleep
                else -> {
                    log("App is asleep - stopping connection monitor")
                    Observable.just(false)
                }
            }
        }
        subscribeObservableIo(connectionStates) {
            publishState(it)
        }
        // publishState emits on every poll, even when the value is unchanged, so
        // distinctUntilChanged limits the log history to actual transitions.
        subscribeObservableIo(connectionSubject.distinctUntilChanged()) {
            localLogs.log("Connection state: $it")
        }
    }

    private fun log(s: String) {
        TaggedLogger("InternetConnectivityMonitor").logInfo(s)
    }

    /**
     * The single seed value triggers one probe cycle. repeatWhen then resubscribes 10 seconds
     * after each cycle completes, so a result arrives roughly every 10 seconds plus the probe
     * time.
     */
    private fun observeInternet() : Observable<Boolean> {
        return Observable.just(true)
            .observeOn(Schedulers.io())
            .switchMapSingle {
                // The first probe is a TCP connect to port 53; the fallback is tried only if that
                // connect fails.
                checkHost("8.8.8.8", 53)
                    .flatMap { reachable ->
                        if (reachable) {
                            Single.just(true) // first host was reachable, no need to check the fallback
                        } else {
                            checkHost("www.aircon-vendor.example", 80) // check the fallback host
                        }
                    }
            }
            .repeatWhen { it.delay(10, TimeUnit.SECONDS) }
            }

    /**
     * fromCallable defers the blocking socket work until subscription, so it runs on the io
     * scheduler chosen by observeOn.
     */
    private fun checkHost(hostname: String, port: Int): Single<Boolean> {
        return Single.fromCallable {
            probeHost(hostname, port)
        }
    }

    /**
     * With no usable network this returns false at once without opening a socket. Otherwise the
     * host and port pass through OutgoingAddress before the connect. An IOException, including a
     * timeout after 1500 ms, yields false, and the finally block closes the socket on both paths.
     */
    private fun probeHost(hostname: String, port: Int): Boolean {
        if (!hasActiveNetwork()) return false // No network connection
        log("processing on thread ${Thread.currentThread().name} - trying $hostname:$port")

        var socket: Socket? = null
        return try {
            socket = Socket()
            val socketAddress = InetSocketAddress(OutgoingAddress.host(hostname), OutgoingAddress.port(port))
            socket.connect(socketAddress, 1500)
            log("host:$hostname:$port is reachable")
            true
        } catch (e: IOException) {
            log("host:$hostname:$port is unreachable")
            false
        } finally {
            socket?.close()
        }
    }

    /**
     * A null active network or null capabilities yields false. Otherwise the result is true only
     * for Wi-Fi, cellular, Ethernet or Bluetooth transports.
     */
    private fun hasActiveNetwork(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false

        return capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ||
                capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)
    }

    private fun publishState(connected: Boolean) {
        log("updating connectivity data - hasInternet: $connected - received on thread ${Thread.currentThread().name}")
        if (connected) {
            connectionSubject.onNext(ConnectionStatus.Connected)
        } else {
            connectionSubject.onNext(ConnectionStatus.NotConnected)
        }
    }

    /** The latest state at once, then each new one; FireAuth and AirconFunctions read it under these names. */
    fun getConnectionStates(): BehaviorSubject<ConnectionStatus> {
        return connectionSubject
    }

    /**
     * These two properties return the same subject object as getConnectionStates.
     */
    val connectionState: BehaviorSubject<ConnectionStatus> get() = connectionSubject

    val connectionStatus: BehaviorSubject<ConnectionStatus> get() = connectionSubject
}
