package doorbell

import cameras.CamerasManager
import io.reactivex.subjects.BehaviorSubject

/**
 * Whether the house has doorbells (cameras) for the launcher drawer. The program holds no camera
 * logic, so none are ever found.
 */
class DoorbellRepository : CamerasManager {
    private val enabledSubject: BehaviorSubject<Boolean> = BehaviorSubject.createDefault(false)

    fun getEnabledSubject(): BehaviorSubject<Boolean> = enabledSubject

    override fun camerasAvailable() = enabledSubject
}
