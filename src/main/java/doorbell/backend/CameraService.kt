/*
 * Declares the backend's endpoints as a Retrofit interface. Each endpoint is a POST to a path
 * relative to the client's base URL and takes the Authorization header value from the caller.
 * Where there is a request object, Retrofit serialises it as the body. Each call returns a Single
 * that emits the parsed reply or fails with the call's error.
 */
package doorbell.backend

import com.renrilin.advantage.doorbell.models.CameraEvents
import com.renrilin.advantage.doorbell.models.CameraEventsRequest
import com.renrilin.advantage.doorbell.models.DeleteCameraData
import com.renrilin.advantage.doorbell.models.RegisterCameraData
import com.renrilin.advantage.doorbell.models.SetListenerResult
import com.renrilin.advantage.doorbell.models.TicketResponse
import com.renrilin.advantage.locks.model.Allowed
import com.renrilin.advantage.locks.model.SetLock
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The camera/lock backend (CameraBackendApi); each call but generateCustomToken carries the bearer token. */
interface CameraService {
    @POST("getTicket")
    fun getTicket(@Header("Authorization") token: String): Single<TicketResponse>

    @POST("deleteCamera")
    fun deleteCamera(@Header("Authorization") token: String, @Body data: DeleteCameraData): Single<String>

    /**
     * Its reply type is nullable, unlike the other calls, so callers must handle a null string.
     */
    @POST("generateCustomToken")
    fun generateCustomToken(@Header("Authorization") token: String, @Body tspList: TspList): Single<String?>

    @POST("getCameraEvents")
    fun getCameraEvents(@Header("Authorization") token: String, @Body request: CameraEventsRequest): Single<CameraEvents>

    /**
     * BackendResult, like TspList, is used without an import, so Kotlin resolves it from this
     * package.
     */
    @POST("registerCamera")
    fun registerCamera(@Header("Authorization") token: String, @Body data: RegisterCameraData): Single<BackendResult>

    @POST("setAllowed")
    fun setAllowed(@Header("Authorization") token: String, @Body allowed: Allowed): Single<String>

    @POST("removeListener")
    fun removeListener(@Header("Authorization") token: String, @Body setLock: SetLock): Single<SetListenerResult>
}
