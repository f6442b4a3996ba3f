package com.renrilin.advantage.cloud

import android.content.Intent
import com.google.firebase.database.FirebaseDatabase
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.appactions.ActivityActions
import com.renrilin.advantage.cloud.CloudSupport.app
import com.renrilin.advantage.cloud.CloudSupport.startOnline
import com.renrilin.advantage.cloud.CloudSupport.synced
import com.renrilin.advantage.cloud.CloudSupport.waitFor
import com.renrilin.advantage.data.DeviceRecord
import com.renrilin.advantage.firebase.FireAuthManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import standin.OneShotBackend

/** The app-action shortcuts reaching the system through the one-shot backend. */
@RunWith(RobolectricTestRunner::class)
class AppActionsTest {
    @Test
    fun airconGarageAndSceneShortcutsAreSentToTheSystemAsCloudCommands() {
        OneShotBackend.start()
        val rid = "R" + "1".repeat(27)
        // The phone holds this one system (the store outlives other tests' apps)
        StoredSystems.getInstance(app).apply { clearSystems(app); putSystem(app, "mid-1", DeviceRecord("10.0.0.9", "Beach House", rid, "15.1476")) }
        startOnline()
        GlobalContext.get().get<FireAuthManager>().setRemoteId(rid)
        synced()

        // The garage door DynamicShortcuts made the garage shortcuts for
        GlobalContext.get().get<SharedPreferencesStore>().putString(SharedPreferencesStore.GARAGE_ID_KEY, "t1")
        for (action in listOf("AIRCON_ON", "GARAGE_OPEN", "RUN_MYGOODBYE"))
            Robolectric.buildActivity(ActivityActions::class.java, Intent(app, ActivityActions::class.java).setAction(action)).setup()
        // Filed under the user the app last signed in as (the store is shared with other tests' apps)
        val commands = waitFor { (FirebaseDatabase.getInstance().read("commands/R/$rid") as? Map<*, *>)?.values?.flatMap { (it as Map<*, *>).values }?.takeIf { it.size == 3 } }
        assertEquals(setOf("setAircon?json={\"ac1\": {\"info\":{\"state\":\"on\",\"countDownToOff\":\"0\",\"countDownToOn\":\"0\"}}}",
            "setThing?json={\"id\":\"t1\", \"value\":\"100\"}", "runLightScene?json={\"id\": \"s2\", \"name\":\"MyGoodbye\"}"), commands.toSet())
    }
}
