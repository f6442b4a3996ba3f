/*
 * Discovers devices on the local network while the app is resumed and the membership is active,
 * and publishes them through devicesSubject. Found devices are kept in a map keyed by UDN.
 * Playback and volume commands, and two-second polls of transport state, position and volume, go
 * to each device through a Retrofit service cached per host address. Each resume or membership
 * change clears both maps before discovery restarts, and every call looks its device up again
 * through getOrCreateApi. Album art is fetched with a blocking HTTP call, and a music-note
 * drawable is used when there is no image.
 */
package com.renrilin.advantage.sonos

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.res.ResourcesCompat
import androidx.lifecycle.Lifecycle
import com.renrilin.advantage.OutgoingAddress
import com.renrilin.advantage.AppUtils
import com.renrilin.advantage.DeviceSync
import com.renrilin.advantage.HardwareDetector
import com.renrilin.advantage.di.TaggedLogger
import com.renrilin.advantage.di.subscribeMaybeIo
import com.renrilin.advantage.di.subscribeObservableIo
import com.renrilin.advantage.ezone.R
import com.renrilin.advantage.membership.MembershipRepository
import com.renrilin.advantage.membership.model.MembershipStatus
import com.renrilin.advantage.services.AppLifeCycle
import com.renrilin.advantage.sonos.model.GetPositionInfo
import com.renrilin.advantage.sonos.model.GetTransportInfo
import com.renrilin.advantage.sonos.model.GetVolume
import com.renrilin.advantage.sonos.model.Next
import com.renrilin.advantage.sonos.model.Pause
import com.renrilin.advantage.sonos.model.Play
import com.renrilin.advantage.sonos.model.Previous
import com.renrilin.advantage.sonos.model.SetVolume
import com.renrilin.advantage.sonos.model.SetVolumeBody
import com.renrilin.advantage.sonos.model.SetVolumeRequest
import com.renrilin.advantage.sonos.model.Stop
import com.renrilin.advantage.sonos.model.UPnpMetaData
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.BehaviorSubject
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.ResponseBody
import org.simpleframework.xml.core.Persister
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.simplexml.SimpleXmlConverterFactory
import java.util.HashMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

@Suppress("unused")
class SonosRepository(
    appLifeCycle: AppLifeCycle,
    private val sonosUtils: SonosDiscoverer,
    private val okHttpClient: OkHttpClient,
    private val xmlSerializer: Persister,
    private val membershipRepository: MembershipRepository,
    hardwareDetector: HardwareDetector,
    private val context: Context
) : SonosManager {
    /**
     * The first sighting of a UDN wins: a later discovery of the same UDN is ignored until the map
     * is cleared on the next resume or membership change. getOrCreateApi reads this map to prefer
     * the discovered copy of a device.
     */
    private val devicesByUdn = ConcurrentHashMap<String, Sonos>()
    /**
     * Holds one Retrofit service per host address, so commands and polls to the same device reuse
     * it. It is cleared together with devicesByUdn.
     */
    private val apisByHost = ConcurrentHashMap<String, SonosService>()

    /**
     * Starts with an empty list, so a new subscriber always gets a list at once and then the
     * latest one.
     */
    val devicesSubject: BehaviorSubject<List<Sonos>> = BehaviorSubject.createDefault(emptyList())

    override fun sonosDevices() = devicesSubject

    private val xmlConverterFactory = SimpleXmlConverterFactory.create(xmlSerializer)

    private val rxCallAdapterFactory = RxJava2CallAdapterFactory.create()

    /**
     * Reads the current value only; a subject with no value yet counts as not a member.
     */
    private fun isActiveMember() =
        membershipRepository.statusSubject.value == MembershipStatus.ActiveMember

    init {
        // When either check fails, the discovery pipeline is never built and devicesSubject keeps
        // its initial empty list.
        if (hardwareDetector.isAaServiceFound &&
            DeviceSync.isFeatureEnabled(AppUtils.Feature.SONOS)
        ) {
            logDebug("init")

            // combineLatest emits only after both sources have emitted. Every ON_RESUME then
            // re-emits the latest status, even an unchanged one, which restarts discovery.
            subscribeObservableIo(
                Observable
                    .combineLatest(
                        appLifeCycle.observeState().filter(AppResumedFilter::invoke),
                        membershipRepository.statusSubject.distinctUntilChanged(),
                        MembershipStatusSelector::invoke
                    )
                    .subscribeOn(Schedulers.io())
                    .switchMap { membershipStatus ->
                        devicesByUdn.clear()
                        apisByHost.clear()

                        if (membershipStatus == MembershipStatus.ActiveMember) {
                            sonosUtils.discoverSonos()
                                .doOnComplete {
                                    // After the clear, devicesSubject still holds the previous
                                    // round's list; this replaces it with an empty one when
                                    // nothing was found.
                                    emitEmptyDevicesIfNone()
                                }
                        } else {
                            // For non-members the list is emptied, and the inner stream completes
                            // without emitting.
                            devicesSubject.onNext(emptyList())
                            Observable.empty()
                        }
                    }
            ) { sonosDevice ->
                if (!devicesByUdn.containsKey(sonosDevice.udn)) {
                    devicesByUdn[sonosDevice.udn] = sonosDevice
                    devicesSubject.onNext(devicesByUdn.values.toMutableList())
                }
            }
        }
    }

    /**
     * Each command follows the same pattern: it does nothing for non-members, fires the request on
     * the IO helper, and discards the response in a no-op handler.
     */
    fun skipToNext(sonosDevice: Sonos) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        subscribeMaybeIo(api.next(), NextHandler::consume)
    }

    fun pause(sonosDevice: Sonos) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        subscribeMaybeIo(api.pause(), PauseHandler::consume)
    }

    fun play(sonosDevice: Sonos) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        subscribeMaybeIo(api.play(), PlayHandler::consume)
    }

    fun skipToPrevious(sonosDevice: Sonos) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        subscribeMaybeIo(api.previous(), PreviousHandler::consume)
    }

    fun setVolume(sonosDevice: Sonos, volume: Int) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        // The volume is wrapped in request and body envelopes unchanged; no range is enforced
        // here.
        val body = SetVolumeBody(SetVolumeRequest(volume = volume))
        subscribeMaybeIo(api.setVolume(SetVolume(body)), SetVolumeHandler::consume)
    }

    fun stop(sonosDevice: Sonos) {
        if (!isActiveMember()) return

        val api = getOrCreateApi(sonosDevice)
        subscribeMaybeIo(api.stop(), StopHandler::consume)
    }

    /**
     * The work runs when subscribed, on the subscriber's thread, and includes a blocking OkHttp
     * call. The stream emits at most one bitmap and never calls onComplete.
     */
    fun getAlbumArt(sonosDevice: Sonos, uri: String): Observable<Bitmap> {
        return Observable.create {
            emitAlbumArt(uri, sonosDevice, it)
        }
    }

    fun observeTransportState(sonosDevice: Sonos): Observable<TransportState> {
        // The first tick fires immediately and later ticks come every two seconds. switchMapSingle
        // cancels a request still running when the next tick arrives, and any request error ends
        // the stream.
        return Observable.interval(0, 2, TimeUnit.SECONDS, Schedulers.io())
            .switchMapSingle {
                val api = getOrCreateApi(sonosDevice)
                api.getTransportInfo()
                    .map(TransportStateMapper::invoke)
            }
    }

    fun observePositionInfo(sonosDevice: Sonos): Observable<TrackInfo> {
        return Observable.interval(0, 2, TimeUnit.SECONDS, Schedulers.io())
            .switchMapSingle {
                val api = getOrCreateApi(sonosDevice)
                api.getPositionInfo()
                    .map(PositionInfoMapper(this)::invoke)
            }
    }

    fun observeVolume(sonosDevice: Sonos): Observable<Int> {
        return Observable.interval(0, 2, TimeUnit.SECONDS, Schedulers.io())
            .switchMapSingle {
                val api = getOrCreateApi(sonosDevice)
                api.getVolume()
                    .map(VolumeInfoMapper::invoke)
            }
    }

    /**
     * Checked after discovery completes, so an empty round ends with an explicit empty list.
     */
    private fun emitEmptyDevicesIfNone() {
        if (devicesByUdn.isEmpty()) {
            devicesSubject.onNext(emptyList())
        }
    }

    /**
     * These no-op consumers exist only to satisfy subscribeMaybeIo; command responses are not
     * inspected.
     */
    private object StopHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: Stop) {}
    }

    private object NextHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: Next) {}
    }

    private object PlayHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: Play) {}
    }

    private object PauseHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: Pause) {}
    }

    private object PreviousHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: Previous) {}
    }

    private object SetVolumeHandler {
        fun consume(@Suppress("UNUSED_PARAMETER") it: SetVolume) {}
    }

    private object AppResumedFilter : (Lifecycle.Event) -> Boolean {
        override fun invoke(p1: Lifecycle.Event): Boolean {
            return p1 == Lifecycle.Event.ON_RESUME
        }
    }

    /**
     * The lifecycle event is discarded; it serves only to trigger a re-emission of the current
     * status.
     */
    private object MembershipStatusSelector : (Lifecycle.Event, MembershipStatus) -> MembershipStatus {
        override fun invoke(
            @Suppress("UNUSED_PARAMETER") p1: Lifecycle.Event,
            p2: MembershipStatus
        ) = p2
    }

    private object TransportStateMapper :
        (GetTransportInfo) -> TransportState {
        override fun invoke(p1: GetTransportInfo): TransportState {
            // A missing body or any unlisted string maps to UNKNOWN; for example, a null state
            // yields UNKNOWN and "PLAYING" yields PLAYING.
            return when (p1.body?.transportInfoResponse?.currentTransportState) {
                "TRANSITIONING" -> TransportState.TRANSITIONING
                "NO_MEDIA_PRESENT" -> TransportState.NO_MEDIA_PRESENT
                "STOPPED" -> TransportState.STOPPED
                "PAUSED_PLAYBACK" -> TransportState.PAUSED_PLAYBACK
                "PAUSED_RECORDING" -> TransportState.PAUSED_RECORDING
                "RECORDING" -> TransportState.RECORDING
                "PLAYING" -> TransportState.PLAYING
                else -> TransportState.UNKNOWN
            }
        }
    }

    private class PositionInfoMapper(
        private val repository: SonosRepository
    ) : (GetPositionInfo) -> TrackInfo {
        override fun invoke(p1: GetPositionInfo): TrackInfo {
            // The track metadata arrives as an XML string inside the response and is parsed a
            // second time with strict mode off. A parse exception would propagate and end the
            // position stream.
            val trackMetaDataXml = p1.body?.positionInfoResponse?.trackMetaData
            val trackMetaData: UPnpMetaData? = if (trackMetaDataXml != null) {
                repository.xmlSerializer.read(UPnpMetaData::class.java, trackMetaDataXml, false)
            } else {
                null
            }

            // Missing fields fall back to 0, "0:00:00" or empty strings. An empty albumArtUri
            // makes getAlbumArt return the music-note placeholder.
            return TrackInfo(
                track = p1.body?.positionInfoResponse?.track ?: 0,
                trackDuration = p1.body?.positionInfoResponse?.trackDuration ?: "0:00:00",
                relTime = p1.body?.positionInfoResponse?.relTime ?: "0:00:00",
                albumArtUri = trackMetaData?.item?.albumArtUri ?: "",
                creator = trackMetaData?.item?.creator ?: "",
                title = trackMetaData?.item?.title ?: ""
            )
        }
    }

    private object VolumeInfoMapper : (GetVolume) -> Int {
        override fun invoke(p1: GetVolume): Int {
            // A missing volume reads as 0, the same value as a muted device.
            return p1.body?.getVolumeResponse?.currentVolume ?: 0
        }
    }

    private fun createApi(sonosDevice: Sonos): SonosService {
        // The base URL is built from the device host on port 1400. All services share the injected
        // client and the two factories.
        val retrofit = Retrofit.Builder()
            .client(okHttpClient)
            .baseUrl(OutgoingAddress.url("http://" + sonosDevice.hostAddress + ":1400/"))
            .addConverterFactory(xmlConverterFactory)
            .addCallAdapterFactory(rxCallAdapterFactory)
            .build()

        return retrofit.create(SonosService::class.java)
    }

    /**
     * A BitmapDrawable's own bitmap is returned as is. Any other drawable is drawn at its
     * intrinsic size, which Bitmap.createBitmap requires to be positive.
     */
    private fun toBitmap(drawable: Drawable): Bitmap {
        if (drawable is BitmapDrawable) {
            return drawable.bitmap
        }
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight,
            Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    private fun emitAlbumArt(
        uri: String,
        sonosDevice: Sonos,
        subscriber: ObservableEmitter<Bitmap>
    ) {
        // An empty uri skips the network and emits the placeholder, if the drawable resolves and
        // the subscriber is still live.
        if (uri.isEmpty()) {
            if (!subscriber.isDisposed) {
                val musicNoteDrawable = ResourcesCompat.getDrawable(
                    context.resources,
                    R.drawable.ic_music_note,
                    context.theme
                )
                if (musicNoteDrawable != null) {
                    subscriber.onNext(toBitmap(musicNoteDrawable))
                }
            }
        } else {
            // Relative album art paths are served by the speaker itself
            val albumArtUri = if (uri.startsWith("/getaa?")) {
                "http://" + sonosDevice.hostAddress + ":1400" + uri
            } else {
                uri
            }
            val request = Request.Builder()
                .url(OutgoingAddress.url(albumArtUri))
                .build()

            try {
                // use closes the response. Disposal is checked only after execute() returns,
                // because the call blocks until then.
                okHttpClient.newCall(request).execute().use { response ->

                if (!subscriber.isDisposed) {
                    val responseBody: ResponseBody? = response.body
                    // A non-success status, a missing body or undecodable bytes all fall back to
                    // the placeholder, so only thrown exceptions reach onError.
                    val bitmap = if (response.isSuccessful && responseBody != null) {
                        BitmapFactory.decodeStream(
                            responseBody.byteStream()
                        )
                    } else {
                        null
                    }
                    if (bitmap != null) {
                        subscriber.onNext(bitmap)
                    } else {
                        val musicNoteDrawable = ResourcesCompat.getDrawable(
                            context.resources,
                            R.drawable.ic_music_note,
                            context.theme
                        )
                        if (musicNoteDrawable != null) {
                            subscriber.onNext(toBitmap(musicNoteDrawable))
                        }
                    }
                } else {
                    logDebug("getAlbumArtFromUri - subscriber is disposed")
                }
                }
            } catch (e: Exception) {
                // After disposal, exceptions are dropped rather than delivered.
                if (!subscriber.isDisposed) {
                    subscriber.onError(e)
                }
            }
        }
    }

    private fun getOrCreateApi(sonosDevice: Sonos): SonosService {
        // The discovered copy is preferred, so its host address is used; the passed device is used
        // when its UDN is not in the map.
        val device = devicesByUdn[sonosDevice.udn] ?: sonosDevice
        // A service is created only on a cache miss and is then stored for reuse by later calls.
        val api = apisByHost[device.hostAddress] ?: createApi(device)
        if (apisByHost[device.hostAddress] == null) {
            apisByHost[device.hostAddress] = api
        }

        return api
    }

    private fun logDebug(item: Any?) {
        // A new TaggedLogger is created on every call.
        TaggedLogger("SonosRepository").logObject(item)
    }
}
