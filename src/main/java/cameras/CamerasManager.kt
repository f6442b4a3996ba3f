package cameras

import io.reactivex.subjects.BehaviorSubject

/** Whether the house has cameras to show in the launcher drawer. */
interface CamerasManager {
    fun camerasAvailable(): BehaviorSubject<Boolean>
}
