package control

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.jsondata.MasterStore
import com.renrilin.advantage.locks.FireStoreService
import doorbell.backend.CameraBackendApi

/**
 * The control channel of a system without membership, holding what the graph builds it with.
 * No member of ControlApi is called anywhere, so it adds none (smallest class the calls need).
 */
class DefaultControlApi(
    val auth: FireAuthManager,
    val fireStoreService: FireStoreService,
    val defaultControl: ControlDefaults,
    val masterData: MasterStore,
    val sharedPrefs: SharedPreferencesStore,
    val cameraService: CameraBackendApi,
) : ControlApi
