/*
 * Sends one-shot device commands (running a light scene, switching the aircon, setting a thing's
 * value) to a remote API through Retrofit, and reduces each reply to true only when DoneCheck
 * accepts it. Every action first reads the last known Firebase id from a SharedPreferencesStore
 * that Koin supplies. If no id is stored, the action returns Single.just(false) without making a
 * request. Each request carries the caller's id, the stored id, the tspId, an action name and a
 * JSON payload built by hand as a string.
 */
package com.renrilin.advantage.appactions

import com.renrilin.advantage.SharedPreferencesStore
import com.renrilin.advantage.appactions.model.OneShotRequest
import com.renrilin.advantage.membership.BaseRetrofit
import io.reactivex.Single
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import org.koin.java.KoinJavaComponent

class OneShotActions(private val httpClient: OkHttpClient): BaseRetrofit(httpClient) {
    private val oneShotApi =
        getRetrofit("https://oneshot.example", HttpLoggingInterceptor.Level.BASIC).create(
            OneShotApi::class.java)
    /**
     * This is resolved from Koin when the object is constructed, so a SharedPreferencesStore
     * binding must already exist at that point.
     */
    private val accountStore: SharedPreferencesStore = KoinJavaComponent.get<SharedPreferencesStore>(SharedPreferencesStore::class.java)

    fun getHttpClient(): OkHttpClient {
        return httpClient
    }

    /**
     * The result is cast to String before the check, so the API's reply type must be String for
     * the map to succeed.
     */
    private fun<T> applyDoneCheck(doneCheck: DoneCheck,
                                     currentContentInSystem: T): Boolean {
        return doneCheck.invoke(currentContentInSystem as String)
    }

    private fun getFirebaseRid(): String? {
        return accountStore.getLastKnownFirebaseId()
    }

    fun runLightScene(firebaseRid: String, tspId: String, sceneId: String, sceneName: String): Single<Boolean> {
        // Without a stored Firebase id nothing is posted and the action reports false instead of
        // failing.
        val storedRid = getFirebaseRid() ?: return Single.just(false)
        // JSONObject.quote escapes both values and adds the surrounding quotes, so sceneId 7 with
        // the name Evening becomes {"id": "7", "name":"Evening"}.
        val oneShotRequest = OneShotRequest(firebaseRid, storedRid, tspId, "runLightScene", "{\"id\": ${JSONObject.quote(sceneId)}, \"name\":${JSONObject.quote(sceneName)}}")
        return oneShotApi.postOneShot(oneShotRequest)
            .map { result -> applyDoneCheck(DoneCheck, result) }
    }

    fun setAircon(firebaseRid: String, tspId: String, on: Boolean): Single<Boolean> {
        val storedRid = getFirebaseRid() ?: return Single.just(false)
        // The on/off state is nested under ac1.info, and both countdown fields are sent as "0".
        val oneShotRequest = OneShotRequest(firebaseRid, storedRid, tspId, "setAircon", "{\"ac1\": {\"info\":{\"state\":\"${if (on) "on" else "off"}\",\"countDownToOff\":\"0\",\"countDownToOn\":\"0\"}}}")
        return oneShotApi.postOneShot(oneShotRequest)
            .map { result -> applyDoneCheck(DoneCheck, result) }
    }

    fun setThing(firebaseRid: String, tspId: String, garageUid: String, on: Boolean): Single<Boolean> {
        // on/off is sent as the values "100" or "0"
        val storedRid = getFirebaseRid() ?: return Single.just(false)
        // Only garageUid is quoted through JSONObject.quote; the value is written as a fixed
        // literal.
        val oneShotRequest = OneShotRequest(firebaseRid, storedRid, tspId, "setThing", "{\"id\":${JSONObject.quote(garageUid)}, \"value\":\"${if (on) "100" else "0"}\"}")
        return oneShotApi.postOneShot(oneShotRequest)
            .map { result -> applyDoneCheck(DoneCheck, result) }
    }
}
