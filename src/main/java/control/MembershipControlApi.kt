package control

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.firebase.FireAuthManager
import com.renrilin.advantage.locks.FireStoreService
import com.renrilin.advantage.membership.MembershipRepository
import doorbell.backend.CameraBackendApi

/**
 * The control channel of a membership system, holding what the graph builds it with. No member of
 * ControlApi is called anywhere, so it adds none (smallest class the calls need).
 */
class MembershipControlApi(
    val membershipRepository: MembershipRepository,
    val controlDefault: ControlDefaults,
    val cameraService: CameraBackendApi,
    val auth: FireAuthManager,
    val fireStoreService: FireStoreService,
    val sharedPrefs: SharedPreferencesStore,
) : ControlApi
