package com.renrilin.advantage.sonos;

import com.renrilin.advantage.sonos.model.GetMediaInfo;
import com.renrilin.advantage.sonos.model.GetMediaInfoBody;
import com.renrilin.advantage.sonos.model.GetMediaInfoRequest;
import com.renrilin.advantage.sonos.model.GetPositionInfo;
import com.renrilin.advantage.sonos.model.GetPositionInfoBody;
import com.renrilin.advantage.sonos.model.GetPositionInfoRequest;
import com.renrilin.advantage.sonos.model.GetTransportInfo;
import com.renrilin.advantage.sonos.model.GetTransportInfoBody;
import com.renrilin.advantage.sonos.model.GetTransportInfoRequest;
import com.renrilin.advantage.sonos.model.GetVolume;
import com.renrilin.advantage.sonos.model.GetVolumeBody;
import com.renrilin.advantage.sonos.model.GetVolumeRequest;
import com.renrilin.advantage.sonos.model.Next;
import com.renrilin.advantage.sonos.model.NextBody;
import com.renrilin.advantage.sonos.model.NextRequest;
import com.renrilin.advantage.sonos.model.Pause;
import com.renrilin.advantage.sonos.model.PauseBody;
import com.renrilin.advantage.sonos.model.PauseRequest;
import com.renrilin.advantage.sonos.model.Play;
import com.renrilin.advantage.sonos.model.PlayBody;
import com.renrilin.advantage.sonos.model.PlayRequest;
import com.renrilin.advantage.sonos.model.Previous;
import com.renrilin.advantage.sonos.model.PreviousBody;
import com.renrilin.advantage.sonos.model.PreviousRequest;
import com.renrilin.advantage.sonos.model.Stop;
import com.renrilin.advantage.sonos.model.StopBody;
import com.renrilin.advantage.sonos.model.StopRequest;

import io.reactivex.Single;

import kotlin.Metadata;

import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

import org.jetbrains.annotations.NotNull;

@Metadata(d1 = {"\u0000\\\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\bf\u0018\u00002\u00020\u0001J\u0018\u0010\u0005\u001a\b\u0012\u0004\u0012\u00020\u00020\u00042\b\b\u0003\u0010\u0003\u001a\u00020\u0002H'J\u0018\u0010\b\u001a\b\u0012\u0004\u0012\u00020\u00060\u00042\b\b\u0003\u0010\u0007\u001a\u00020\u0006H'J\u0018\u0010\u000b\u001a\b\u0012\u0004\u0012\u00020\t0\u00042\b\b\u0003\u0010\n\u001a\u00020\tH'J\u0018\u0010\u000e\u001a\b\u0012\u0004\u0012\u00020\f0\u00042\b\b\u0003\u0010\r\u001a\u00020\fH'J\u0018\u0010\u0011\u001a\b\u0012\u0004\u0012\u00020\u000f0\u00042\b\b\u0003\u0010\u0010\u001a\u00020\u000fH'J\u0018\u0010\u0014\u001a\b\u0012\u0004\u0012\u00020\u00120\u00042\b\b\u0003\u0010\u0013\u001a\u00020\u0012H'J\u0018\u0010\u0017\u001a\b\u0012\u0004\u0012\u00020\u00150\u00042\b\b\u0003\u0010\u0016\u001a\u00020\u0015H'J\u0018\u0010\u001a\u001a\b\u0012\u0004\u0012\u00020\u00180\u00042\b\b\u0003\u0010\u0019\u001a\u00020\u0018H'J\u0018\u0010\u001d\u001a\b\u0012\u0004\u0012\u00020\u001b0\u00042\b\b\u0003\u0010\u001c\u001a\u00020\u001bH'J\u0018\u0010 \u001a\b\u0012\u0004\u0012\u00020\u001e0\u00042\b\b\u0001\u0010\u001f\u001a\u00020\u001eH'¨\u0006!"}, d2 = {"Lcom/renrilin/advantage/sonos/a;", "", "Lcom/renrilin/advantage/sonos/model/Play;", "play", "Lio/reactivex/k0;", "c", "Lcom/renrilin/advantage/sonos/model/Stop;", "stop", "e", "Lcom/renrilin/advantage/sonos/model/Pause;", "pause", "d", "Lcom/renrilin/advantage/sonos/model/Next;", "next", "j", "Lcom/renrilin/advantage/sonos/model/Previous;", "previous", "a", "Lcom/renrilin/advantage/sonos/model/GetTransportInfo;", "getTransportInfo", "h", "Lcom/renrilin/advantage/sonos/model/GetMediaInfo;", "getMediaInfo", "i", "Lcom/renrilin/advantage/sonos/model/GetPositionInfo;", "getPositionInfo", "f", "Lcom/renrilin/advantage/sonos/model/GetVolume;", "getVolume", "b", "Lcom/renrilin/advantage/sonos/model/SetVolume;", "setVolume", "g", "app_ezoneRelease"}, k = 1, mv = {1, 9, 0})
public abstract interface SonosService
        {
    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Previous\""})
    public abstract Single<com.renrilin.advantage.sonos.model.Previous> previous(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Previous previous);

    @POST(value = "MediaRenderer/RenderingControl/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\""})
    public abstract Single<com.renrilin.advantage.sonos.model.GetVolume> getVolume(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetVolume getVolume);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Play\""})
    public abstract Single<com.renrilin.advantage.sonos.model.Play> play(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Play play);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Pause\""})
    public abstract Single<com.renrilin.advantage.sonos.model.Pause> pause(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Pause pause);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Stop\""})
    public abstract Single<com.renrilin.advantage.sonos.model.Stop> stop(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Stop stop);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetPositionInfo\""})
    public abstract Single<com.renrilin.advantage.sonos.model.GetPositionInfo> getPositionInfo(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetPositionInfo getPositionInfo);

    @POST(value = "MediaRenderer/RenderingControl/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\""})
    public abstract Single<com.renrilin.advantage.sonos.model.SetVolume> setVolume(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.SetVolume setVolume);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\""})
    public abstract Single<com.renrilin.advantage.sonos.model.GetTransportInfo> getTransportInfo(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetTransportInfo getTransportInfo);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo\""})
    public abstract Single<com.renrilin.advantage.sonos.model.GetMediaInfo> getMediaInfo(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetMediaInfo getMediaInfo);

    @POST(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Next\""})
    public abstract Single<com.renrilin.advantage.sonos.model.Next> next(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Next next);

    // Default-argument bridges: bit 0 of the mask selects a default request instead of the given one.
    public static final class ServiceDefaults {

        public static Single getMediaInfo(SonosService service, GetMediaInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMediaInfo");
            }
            if ((mask & 1) == 0) {

                return service.getMediaInfo(request);
            }

            return service.getMediaInfo(new GetMediaInfo(new GetMediaInfoBody(new GetMediaInfoRequest(0, 1, null), null, 2, null)));
        }

        public static Single getPositionInfo(SonosService service, GetPositionInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getPositionInfo");
            }
            if ((mask & 1) == 0) {

                return service.getPositionInfo(request);
            }

            return service.getPositionInfo(new GetPositionInfo(new GetPositionInfoBody(new GetPositionInfoRequest(0, 1, null), null, 2, null)));
        }

        public static Single getTransportInfo(SonosService service, GetTransportInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTransportInfo");
            }
            if ((mask & 1) == 0) {

                return service.getTransportInfo(request);
            }

            return service.getTransportInfo(new GetTransportInfo(new GetTransportInfoBody(new GetTransportInfoRequest(0, 1, null), null, 2, null)));
        }

        public static Single getVolume(SonosService service, GetVolume request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVolume");
            }
            if ((mask & 1) == 0) {

                return service.getVolume(request);
            }

            return service.getVolume(new GetVolume(new GetVolumeBody(new GetVolumeRequest(0, null, 3, null), null, 2, null)));
        }

        public static Single next(SonosService service, Next request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: next");
            }
            if ((mask & 1) == 0) {

                return service.next(request);
            }

            return service.next(new Next(new NextBody(new NextRequest(0, 1, null), null, 2, null)));
        }

        public static Single pause(SonosService service, Pause request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: pause");
            }
            if ((mask & 1) == 0) {

                return service.pause(request);
            }

            return service.pause(new Pause(new PauseBody(new PauseRequest(0, 1, null), null, 2, null)));
        }

        public static Single play(SonosService service, Play request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: play");
            }
            if ((mask & 1) == 0) {

                return service.play(request);
            }

            return service.play(new Play(new PlayBody(new PlayRequest(0, 0, 3, null), null, 2, null)));
        }

        public static Single previous(SonosService service, Previous request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: previous");
            }
            if ((mask & 1) == 0) {

                return service.previous(request);
            }

            return service.previous(new Previous(new PreviousBody(new PreviousRequest(0, 1, null), null, 2, null)));
        }

        public static Single stop(SonosService service, Stop request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stop");
            }
            if ((mask & 1) == 0) {

                return service.stop(request);
            }

            return service.stop(new Stop(new StopBody(new StopRequest(0, 1, null), null, 2, null)));
        }
    }
}
