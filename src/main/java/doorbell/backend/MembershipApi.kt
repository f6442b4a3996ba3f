/*
 * Builds a Retrofit service for the accounts host and exposes pairing a tspId with a code as an
 * RxJava Single. The bearer token is read from the auth subject's current value at call time. If
 * that value is null, the method returns a Single that fails with "No auth token" and sends no
 * request.
 */
package doorbell.backend

import com.renrilin.advantage.firebase.FireAuth
import com.renrilin.advantage.membership.BaseRetrofit
import com.renrilin.advantage.membership.model.TspCode
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import timber.log.Timber

class MembershipApi(okHttpClient: OkHttpClient, val fireAuth: FireAuth) : BaseRetrofit(okHttpClient) {
    val client: OkHttpClient
    private val membershipApi: MembershipService

    init {
        client = okHttpClient
        // NONE level logs no headers or bodies of requests and responses to this host.
        val retrofit = getRetrofit(
            "https://accounts.example",
            HttpLoggingInterceptor.Level.NONE
        )
        membershipApi = retrofit.create(MembershipService::class.java)
    }

    fun pairTspWithCode(tspId: String, code: String): Single<String> {
        Timber.d("pairTspWithCode called")
        fireAuth.getBearerTokenSubject().value?.let {
            return membershipApi.pairTsp(it, TspCode(tspId, code))
        }?: run {
            return Single.error(Throwable("No auth token"))
        }
    }

}
