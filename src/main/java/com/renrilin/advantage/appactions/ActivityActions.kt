package com.renrilin.advantage.appactions

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.StoredSystems
import com.renrilin.advantage.di.subscribeMaybeIo
import org.koin.java.KoinJavaComponent
import timber.log.Timber

/**
 * The app actions' entry, which DynamicShortcuts' shortcuts (and the assistant's capabilities of the
 * same names) open with their action: runs the action on the system the shortcuts were made for
 * through the one-shot backend, and closes.
 */
class ActivityActions : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)
        val actions = KoinJavaComponent.get<OneShotActions>(OneShotActions::class.java)
        val user = store.getLastKnownFirebaseId()
        val tspId = StoredSystems.getInstance(this).firstSystem?.rid
        // DynamicShortcuts stores the garage door it made the garage shortcuts for.
        val garageId = store.getString(key = SharedPreferencesStore.GARAGE_ID_KEY)?.takeIf { it.isNotEmpty() }
        val request = if (user.isNullOrEmpty() || tspId.isNullOrEmpty()) null else when (intent.action) {
            "AIRCON_ON" -> actions.setAircon(user, tspId, true)
            "AIRCON_OFF" -> actions.setAircon(user, tspId, false)
            "GARAGE_OPEN" -> garageId?.let { actions.setThing(user, tspId, it, true) }
            "GARAGE_CLOSE" -> garageId?.let { actions.setThing(user, tspId, it, false) }
            // The system's MyGoodbye scene (s2)
            "RUN_MYGOODBYE" -> actions.runLightScene(user, tspId, "s2", "MyGoodbye")
            else -> null
        }
        request?.subscribeMaybeIo { done -> Timber.d("App action ${intent.action} done: $done") }
        finish()
    }
}
