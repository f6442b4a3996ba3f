/*
 * Builds a Retrofit service for the devices host and exposes each camera or lock call as an RxJava
 * Single. Every method except generateCustomToken reads the bearer token that the auth subject
 * currently holds. It passes that token as the first argument of the matching service call. When
 * the subject holds no value, the method returns a Single that fails with "No auth token" and
 * sends no request.
 */
package doorbell.backend

import com.renrilin.advantage.doorbell.models.CameraEvents
import com.renrilin.advantage.doorbell.models.CameraEventsRequest
import com.renrilin.advantage.doorbell.models.DeleteCameraData
import com.renrilin.advantage.doorbell.models.RegisterCameraData
import com.renrilin.advantage.doorbell.models.SetListenerResult
import com.renrilin.advantage.doorbell.models.TicketResponse
import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.locks.model.Allowed
import com.renrilin.advantage.locks.model.SetLock
import com.renrilin.advantage.membership.BaseRetrofit
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

class CameraBackendApi(okHttpClient: OkHttpClient, val fireAuth: FireAuth) : BaseRetrofit(okHttpClient) {
    val client: OkHttpClient
    private val api: CameraService

    init {
        client = okHttpClient
        // BASIC logging records only the request and response lines for calls to this host, not
        // headers or bodies.
        val retrofit = getRetrofit(
            "https://devices.example",
            HttpLoggingInterceptor.Level.BASIC
        )
        api = retrofit.create(CameraService::class.java)
    }

    fun requestCameraTicket(): Single<TicketResponse> {
        Timber.d("cameraTicket called")
        // The token is the subject's current value, read once when this method runs; a token that
        // arrives later does not retry a call that has already failed.
        return fireAuth.getBearerTokenSubject().value?.let {
            api.getTicket(it)
        } ?: run {
            Single.error(Throwable("No auth token"))
        }
    }

    fun deleteCamera(deleteCameraData: DeleteCameraData):  Single <String> {
        Timber.d("deleteCamera called")
        // Returning from inside let leaves the function with the service Single, so the run branch
        // is reached only when the token is null.
        fireAuth.getBearerTokenSubject().value?.let {
            return api.deleteCamera(it, deleteCameraData)
        }?: run {
            return  Single.error(Throwable("No auth token"))
        }
    }

    /**
     * Unlike the other calls, the caller supplies the token and this method does not check it, so
     * the auth subject plays no part here.
     */
    fun generateCustomToken(token : String, requestedTSPs: TspList): Single<String?> {
        Timber.d("generateCustomToken called")
        return api.generateCustomToken(token, requestedTSPs)
    }


    fun getCameraEvents(cameraEventsRequest: CameraEventsRequest ): Single<CameraEvents> {
        Timber.d("deleteCamera called")
        fireAuth.getBearerTokenSubject().value?.let {
            return api.getCameraEvents(it, cameraEventsRequest)
        }?: run {
            return  Single.error(Throwable("No auth token"))
        }
    }

    fun registerCamera(cameraData: RegisterCameraData) :  Single<BackendResult> {
        fireAuth.getBearerTokenSubject().value?.let {
            return api.registerCamera(it, cameraData)
        }?: run {
            return  Single.error(Throwable("No auth token"))
        }
    }

    fun setAllowed(allowed: Allowed): Single<String>  {
        Timber.d("setAllowed called")
        fireAuth.getBearerTokenSubject().value?.let {
            return api.setAllowed(it, allowed)
        }?: run {
            return  Single.error(Throwable("No auth token"))
        }
    }

    fun removeListener(setLock: SetLock): Single<SetListenerResult>  {
        Timber.d("removeListener called")
        fireAuth.getBearerTokenSubject().value?.let {
            return api.removeListener(it, setLock)
        }?: run {
            return  Single.error(Throwable("No auth token"))
        }
    }

}
