package com.renrilin.advantage.uart

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.renrilin.advantage.AppState
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.DeviceGate
import com.renrilin.advantage.IntentActions
import com.renrilin.advantage.MyApp
import com.renrilin.advantage.UartMessageReceiver
import com.renrilin.advantage.data.MasterData
import com.renrilin.advantage.data.MyViewData
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.systemlistener.SystemListener
import control.ControlApi
import io.reactivex.Observable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

/**
 * Starts the tablet role when the AA service is installed: registers the receivers for the
 * control board's messages and for the app's JSON requests, asks the board for all its data, and
 * runs the per-minute timers. It hands each change of the tablet's data to the SystemListener and
 * keeps the house's locks in that data. Created once, at the app's start. controlApi declares no
 * member, so nothing here calls it.
 */
class UartHandler(
    private val lockManager: LocksRepository,
    controlApi: ControlApi,
    private val appState: AppState,
    private val fireStoreService: FireStoreService,
    private val systemListener: SystemListener,
    private val jsonMessageHandler: JsonMessageHandler,
    private val syncedData: MasterData,
) {
    private val context: Context = MyApp.appContext
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val timerHandler = Handler(Looper.getMainLooper())

    private val jsonRequestReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val request = intent.getStringExtra("messageRequest") ?: return
            jsonMessageHandler.handleRequest(
                context, request, intent.getStringExtra("messageParams"),
                intent.getBooleanExtra("doSanitising", false)
            )
        }
    }

    /** Each push of the tablet's data (JsonMessageHandler.pushUpdate) goes on to the SystemListener. */
    private val dataPushReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.getStringExtra(IntentActions.getGetDataRequestAction()) != "getSystemData") return
            systemListener.onMasterDataUpdate(synchronized(AirconDataHolder::class.java) { syncedData.copy() })
        }
    }

    private val minuteTick = object : Runnable {
        override fun run() {
            executor.execute { runTimers() }
            timerHandler.postDelayed(this, MINUTE_MS - java.lang.System.currentTimeMillis() % MINUTE_MS)
        }
    }

    init {
        if (appState.isAaServiceFound()) start()
    }

    private fun start() {
        Timber.i("AA service found: starting the tablet role")
        val filter = IntentFilter(IntentActions.getMessageFromCbSecureAction())
        filter.addAction(IntentActions.getMessageFromCbSecureFujitsuAction())
        // Only a sender holding the AA service's permission (anywair's own name there) is heard.
        context.registerReceiver(
            UartMessageReceiver(executor, AirconNotifier.getInstance(), jsonMessageHandler), filter,
            if (AppUtils.isAnywair()) "com.renrilin.android.secure_comms_fujitsu" else "com.renrilin.android.secure_comms", null
        )
        DeviceGate.appReceiverRegistered.set(true)
        context.registerReceiver(dataPushReceiver, IntentFilter(IntentActions.getMessageFromCbAction()))
        LocalBroadcastManager.getInstance(context).registerReceiver(
            jsonRequestReceiver, IntentFilter("com.renrilin.advantage.sendJsonMessageRequest")
        )
        executor.execute {
            synchronized(AirconDataHolder::class.java) {
                HandlerAircon.getInstance().fillDefaults(AirconDataHolder.getData(context))
            }
        }
        AppUtils.clearBackupAndNotify(context)
        // The house's locks and their message, as the cloud gives them to this tablet, go into its
        // data (myView), from which the household's other devices show them.
        val locks = Observable.combineLatest(lockManager.lockDetailsSubject, fireStoreService.messageSubject.startWith("")) { l, m -> l to m }
        subscribeObservableIo(locks) { (lockDetails, message) ->
            synchronized(AirconDataHolder::class.java) {
                val myView = syncedData.myView
                if (myView?.locks.orEmpty() == lockDetails && myView?.lockMessage.orEmpty() == message) return@subscribeObservableIo
                syncedData.myView = (myView ?: MyViewData()).apply { this.locks = ArrayList(lockDetails); lockMessage = message }
                jsonMessageHandler.pushUpdate(syncedData, "locks")
            }
        }
        timerHandler.postDelayed(minuteTick, MINUTE_MS - java.lang.System.currentTimeMillis() % MINUTE_MS)
    }

    /** The per-minute jobs; one failing does not stop the others. */
    private fun runTimers() {
        val handler = HandlerAircon.getInstance()
        val timers = listOf<Pair<String, () -> Unit>>(
            "countdown" to { handler.checkTimers(context) },
            "expiry" to { handler.checkExpiredAircons(context) },
            "climate control" to { handler.runClimateControl(context) },
            "MyAuto" to { handler.runMyAuto(context) },
            "quiet night" to { handler.checkQuietNightMode(context) },
            "scenes" to { handler.checkSceneSchedules(context) },
            "plans" to { handler.runScheduledPlans(context) },
            "sunset" to { handler.checkSunsetSchedule(context) },
        )
        for ((name, timer) in timers) {
            try {
                timer()
            } catch (e: Exception) {
                Timber.e(e, "Timer $name failed")
            }
        }
    }

    private companion object {
        const val MINUTE_MS = 60_000L
    }
}
