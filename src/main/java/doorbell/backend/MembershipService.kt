package doorbell.backend

import com.renrilin.advantage.membership.model.TspCode
import io.reactivex.Single
import retrofit2.http.Body
import retrofit2.http.Header
import retrofit2.http.POST

/** The membership service (MembershipApi): pairs a system with a membership code; "Success" or why not. */
interface MembershipService {
    @POST("pairTsp")
    fun pairTsp(@Header("Authorization") token: String, @Body tspCode: TspCode): Single<String>
}
