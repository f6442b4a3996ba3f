/*
 * Exercises membership and lock features under FullProductTabletApp, with one test switched to
 * FullProductApp. Each test seeds Firestore or Realtime Database documents and then polls with
 * waitFor until the app's subjects, notifications or cloud copies reflect them. The CloudSupport
 * helpers set the order: startOnline comes first, and synced then yields the tablet's remoteId,
 * which keys every Firestore path used. After each test, MasterStore's update state is reset.
 */
package com.renrilin.advantage.cloud

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.pickThroughTheCloud
import com.renrilin.advantage.cloud.CloudSupport.shownText
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.synced
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.launcher.fragments.AppDrawerPagerFragment
import com.renrilin.advantage.locks.LockAlertRepository
import com.renrilin.advantage.locks.LocksRepository
import com.renrilin.advantage.locks.model.LockModel
import com.renrilin.advantage.locks.model.LockState
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.MembershipRepository2
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.systemlistener.SystemListener
import com.renrilin.advantage.temperaturelogger.TemperatureLogger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import standin.CameraBackend
import standin.MembershipBackend
import java.time.LocalDate

/** The tablet's membership (by pairing code) and, for a member, the house's locks, on the tablet and on a phone: the full product's features. */
@RunWith(RobolectricTestRunner::class)
@Config(application = FullProductTabletApp::class)
class MembershipAndLocksTest {
    /**
     * These are getters, so each access reads the Koin container and Firestore instance current at
     * call time, not ones captured when the test object was built.
     */
    private val koin get() = GlobalContext.get()
    private val firestore get() = FirebaseFirestore.getInstance()

    /**
     * The cast exposes statusSubject and requestCode. If Koin binds a different
     * MembershipRepository, it throws ClassCastException.
     */
    private fun membership() = koin.get<MembershipRepository>() as MembershipRepository2

    /** The connection state outlives the app: later tests' apps start unconnected, as a new process does. */
    @After
    fun unconnected() = MasterStore.updateState.set(MasterStore.STATE_NONE)

    @Test
    fun aPairingCodeIsRefusedOrMakesTheSystemAMember() {
        MembershipBackend.start()
        startOnline()
        synced()
        val repository = membership()
        // The code document is written only after NotAMember is seen, so the later ActiveMember
        // status can only come from the accepted code.
        assertEquals(MembershipStatus.NotAMember, waitFor { repository.statusSubject.value })
        firestore.collection("pairingCodes").document("JOIN-42").set(mapOf("plan" to "yearly"))

        // No "JOIN-41" document exists, so that code is refused. "JOIN-42" was just written, so it
        // succeeds.
        assertEquals("Invalid code", repository.requestCode("JOIN-41").blockingGet())
        assertEquals("Success", repository.requestCode("JOIN-42").blockingGet())
        // takeIf returns null until the status is ActiveMember, which keeps waitFor polling.
        waitFor { repository.statusSubject.value?.takeIf { it == MembershipStatus.ActiveMember } }
    }

    @Test
    fun memberSeesItsLocksCommandsThemAndIsToldOfChangesAndOpenDoors() {
        CameraBackend.start()
        startOnline()
        val tsp = synced().remoteId
        // Marks this tablet as an ActiveMember in allowedAccessList, the membership the lock
        // features below rely on.
        firestore.collection("allowedAccessList").document(tsp).set(mapOf("status" to "ActiveMember"))
        val lockData = firestore.collection("myViewData").document(tsp).collection("lockData")
        // tspLockData lists the locks by id and name, while each lock's own document (door)
        // carries its state and timestamp.
        lockData.document("tspLockData").set(mapOf("locks" to listOf(mapOf("id" to "AA:01", "name" to "Front Door"))))
        val door = lockData.document("AA:01")
        // The timestamp is 301 s old, which the expected LockModel shows as "5 minutes ago".
        door.set(mapOf("bleMac" to "AA:01", "displayName" to "Front Door", "reportedState" to "LOCKED_DEADLOCK",
            "updatedTimestamp" to System.currentTimeMillis() - 5 * 60_000 - 1000, "propertyId" to "p1"))
        val listener = koin.get<SystemListener>()
        val locks = koin.get<LocksRepository>() as LockAlertRepository

        // Rows start out LOADING, so the wait skips them until the real state arrives.
        assertEquals(LockModel("Front Door", "AA:01", null, LockState.LOCKED_DEADLOCK, "5 minutes ago", false),
            waitFor { locks.locksModelSubject.value!!.firstOrNull()?.takeIf { it.actualState != LockState.LOADING } })
        // The tablet's data lists the lock for the household's other devices (its cloud copy)
        waitFor { FirebaseDatabase.getInstance().read("data/${tsp[0]}/$tsp/myView/locks/0/name")?.takeIf { it == "Front Door" } }

        // The command updates the row's timestamp to now and raises a notification naming the lock
        // and its new state.
        locks.setLockState("AA:01", LockState.UNLOCKED)
        assertEquals("Less than a minute ago",
            waitFor { locks.locksModelSubject.value!!.first().takeIf { it.actualState == LockState.UNLOCKED } }.timeStampText)
        assertEquals("\"Front Door\" was Unlocked", waitFor { notificationText { it.contains("Front Door") } })

        // The reminder time is the tablet's own data's (2 minutes unless set)
        door.set(mapOf("bleMac" to "AA:01", "displayName" to "Front Door", "reportedState" to "DOOR_OPEN",
            "updatedTimestamp" to System.currentTimeMillis()))
        waitFor { locks.locksModelSubject.value!!.first().takeIf { it.actualState == LockState.DOOR_OPEN } }
        // The test does not wait out the reminder time in real time. Four listener ticks, each
        // followed by a 100 ms sleep and a waitFor pass, drive the reminder.
        repeat(4) { listener.tick(); Thread.sleep(100); waitFor { Unit } }
        waitFor { notificationText { it.startsWith("Front Door was still open at") } }
    }

    @Test
    @Config(application = FullProductApp::class)
    fun aPhoneThroughTheCloudShowsTheLocksOfItsTabletsView() {
        // The rid is "L" followed by 27 zeros (28 characters).
        val rid = "L" + "0".repeat(27)
        // The lock's state as the tablet keeps it; the tablet's view lists the lock
        firestore.collection("myViewData").document(rid).collection("lockData").document("AA:01").set(mapOf("bleMac" to "AA:01",
            "displayName" to "Front Door", "reportedState" to "LOCKED_DEADLOCK", "updatedTimestamp" to System.currentTimeMillis()))
        // The lock's name reaches the phone through the view data passed here, and its state
        // through the Firestore lock document above.
        val activity = pickThroughTheCloud(rid, "Lake House",
            data = mapOf("myView" to mapOf("locks" to listOf(mapOf("id" to "AA:01", "name" to "Front Door")))))
        // After each click there is one waitFor pass, which returns at once since Unit is never
        // null.
        fun click(view: View) = view.performClick().also { waitFor { Unit } }
        click(activity.findViewById(R.id.preloading_ok_button))
        click(activity.findViewById(R.id.tab_launcher))
        // The cast fails if the launcher tab put a different fragment in main_fragment_container.
        val drawer = activity.supportFragmentManager.findFragmentById(R.id.main_fragment_container) as AppDrawerPagerFragment
        // The drawer button is clicked only once it is actually shown.
        click(waitFor { drawer.requireView().findViewById<View>(R.id.locks_drawer).takeIf { it.isShown } })
        // single throws unless exactly one child fragment is resumed, which is the page the drawer
        // opened.
        val page = drawer.childFragmentManager.fragments.single { it.isResumed }.requireView()
        // The lock's row, by its name
        waitFor { page.shownText("Front Door:") }
    }

    @Test
    fun theTabletsOwnDataFillsItsTemperatureLogAndListsItsAllowedDevices() {
        CameraBackend.start()
        startOnline()
        val tsp = synced().remoteId
        // A suburb temperature in the tablet's data (a request as a device sends it)
        AppUtils.sendJsonMessage(app, "setMySystem", "json={\"suburbTemp\":21.5,\"isValidSuburbTemp\":true}")
        val today = LocalDate.now().toEpochDay()
        // Today's log is keyed by epoch day, and the wait ends when 21.5 is its latest reading.
        waitFor { koin.get<TemperatureLogger>().monthSubject.value?.tempDays?.get(today)?.temps?.lastOrNull()?.takeIf { it == 21.5 } }
        // The devices the tablet's data allows (this tablet among them) may command its locks
        waitFor { firestore.collection("allowedDevices").document(tsp).get().result.data?.get("allowed") }
    }

    /**
     * Gathers EXTRA_TEXT from every notification the shadow manager holds and returns the first
     * that matches, or null, so callers can retry through waitFor.
     */
    private fun notificationText(match: (String) -> Boolean): String? {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        return shadowOf(manager).allNotifications.mapNotNull { it.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() }
            .firstOrNull(match)
    }
}
