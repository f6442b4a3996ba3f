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

import io.reactivex.k0_2;

import kotlin.Metadata;

import n8.Body;
import n8.Headers;
import n8.o_2;

import u7.NotNull;

@Metadata(d1 = {"\u0000\\\n\u0002\u0018\u0002\n\u0002\u0010\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0000\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\u0002\b\u0003\bf\u0018\u00002\u00020\u0001J\u0018\u0010\u0005\u001a\b\u0012\u0004\u0012\u00020\u00020\u00042\b\b\u0003\u0010\u0003\u001a\u00020\u0002H'J\u0018\u0010\b\u001a\b\u0012\u0004\u0012\u00020\u00060\u00042\b\b\u0003\u0010\u0007\u001a\u00020\u0006H'J\u0018\u0010\u000b\u001a\b\u0012\u0004\u0012\u00020\t0\u00042\b\b\u0003\u0010\n\u001a\u00020\tH'J\u0018\u0010\u000e\u001a\b\u0012\u0004\u0012\u00020\f0\u00042\b\b\u0003\u0010\r\u001a\u00020\fH'J\u0018\u0010\u0011\u001a\b\u0012\u0004\u0012\u00020\u000f0\u00042\b\b\u0003\u0010\u0010\u001a\u00020\u000fH'J\u0018\u0010\u0014\u001a\b\u0012\u0004\u0012\u00020\u00120\u00042\b\b\u0003\u0010\u0013\u001a\u00020\u0012H'J\u0018\u0010\u0017\u001a\b\u0012\u0004\u0012\u00020\u00150\u00042\b\b\u0003\u0010\u0016\u001a\u00020\u0015H'J\u0018\u0010\u001a\u001a\b\u0012\u0004\u0012\u00020\u00180\u00042\b\b\u0003\u0010\u0019\u001a\u00020\u0018H'J\u0018\u0010\u001d\u001a\b\u0012\u0004\u0012\u00020\u001b0\u00042\b\b\u0003\u0010\u001c\u001a\u00020\u001bH'J\u0018\u0010 \u001a\b\u0012\u0004\u0012\u00020\u001e0\u00042\b\b\u0001\u0010\u001f\u001a\u00020\u001eH'¨\u0006!"}, d2 = {"Lcom/renrilin/advantage/sonos/a;", "", "Lcom/renrilin/advantage/sonos/model/Play;", "play", "Lio/reactivex/k0;", "c", "Lcom/renrilin/advantage/sonos/model/Stop;", "stop", "e", "Lcom/renrilin/advantage/sonos/model/Pause;", "pause", "d", "Lcom/renrilin/advantage/sonos/model/Next;", "next", "j", "Lcom/renrilin/advantage/sonos/model/Previous;", "previous", "a", "Lcom/renrilin/advantage/sonos/model/GetTransportInfo;", "getTransportInfo", "h", "Lcom/renrilin/advantage/sonos/model/GetMediaInfo;", "getMediaInfo", "i", "Lcom/renrilin/advantage/sonos/model/GetPositionInfo;", "getPositionInfo", "f", "Lcom/renrilin/advantage/sonos/model/GetVolume;", "getVolume", "b", "Lcom/renrilin/advantage/sonos/model/SetVolume;", "setVolume", "g", "app_ezoneRelease"}, k = 1, mv = {1, 9, 0})
public abstract interface SonosService
        {
    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Previous\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.Previous> a(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Previous previous);

    @o_2(value = "MediaRenderer/RenderingControl/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#GetVolume\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.GetVolume> b(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetVolume getVolume);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Play\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.Play> c(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Play play);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Pause\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.Pause> d(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Pause pause);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Stop\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.Stop> e(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Stop stop);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetPositionInfo\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.GetPositionInfo> f(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetPositionInfo getPositionInfo);

    @o_2(value = "MediaRenderer/RenderingControl/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:RenderingControl:1#SetVolume\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.SetVolume> g(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.SetVolume setVolume);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetTransportInfo\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.GetTransportInfo> h(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetTransportInfo getTransportInfo);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#GetMediaInfo\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.GetMediaInfo> i(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.GetMediaInfo getMediaInfo);

    @o_2(value = "MediaRenderer/AVTransport/Control")
    @NotNull()
    @Headers(value = {"Content-type: text/xml;charset=\"utf-8\"", "SOAPAction:\"urn:schemas-upnp-org:service:AVTransport:1#Next\""})
    public abstract k0_2<com.renrilin.advantage.sonos.model.Next> j(@NotNull()
    @Body()
    com.renrilin.advantage.sonos.model.Next next);

    // Default-argument bridges: bit 0 of the mask selects a default request instead of the given one.
    public static final class ServiceDefaults {

        public static k0_2 getMediaInfo(SonosService service, GetMediaInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getMediaInfo");
            }
            if ((mask & 1) == 0) {

                return service.i(request);
            }

            return service.i(new GetMediaInfo(new GetMediaInfoBody(new GetMediaInfoRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 getPositionInfo(SonosService service, GetPositionInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getPositionInfo");
            }
            if ((mask & 1) == 0) {

                return service.f(request);
            }

            return service.f(new GetPositionInfo(new GetPositionInfoBody(new GetPositionInfoRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 getTransportInfo(SonosService service, GetTransportInfo request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getTransportInfo");
            }
            if ((mask & 1) == 0) {

                return service.h(request);
            }

            return service.h(new GetTransportInfo(new GetTransportInfoBody(new GetTransportInfoRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 getVolume(SonosService service, GetVolume request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: getVolume");
            }
            if ((mask & 1) == 0) {

                return service.b(request);
            }

            return service.b(new GetVolume(new GetVolumeBody(new GetVolumeRequest(0, null, 3, null), null, 2, null)));
        }

        public static k0_2 next(SonosService service, Next request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: next");
            }
            if ((mask & 1) == 0) {

                return service.j(request);
            }

            return service.j(new Next(new NextBody(new NextRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 pause(SonosService service, Pause request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: pause");
            }
            if ((mask & 1) == 0) {

                return service.d(request);
            }

            return service.d(new Pause(new PauseBody(new PauseRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 play(SonosService service, Play request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: play");
            }
            if ((mask & 1) == 0) {

                return service.c(request);
            }

            return service.c(new Play(new PlayBody(new PlayRequest(0, 0, 3, null), null, 2, null)));
        }

        public static k0_2 previous(SonosService service, Previous request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: previous");
            }
            if ((mask & 1) == 0) {

                return service.a(request);
            }

            return service.a(new Previous(new PreviousBody(new PreviousRequest(0, 1, null), null, 2, null)));
        }

        public static k0_2 stop(SonosService service, Stop request, int mask, Object superCall)
        {
            if (superCall != null) {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: stop");
            }
            if ((mask & 1) == 0) {

                return service.e(request);
            }

            return service.e(new Stop(new StopBody(new StopRequest(0, 1, null), null, 2, null)));
        }
    }
}
