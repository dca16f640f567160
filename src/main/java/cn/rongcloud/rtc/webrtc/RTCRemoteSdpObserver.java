/*
 * Watches the applying of a remote session description: it reacts only to set outcomes, and its
 * create callbacks do nothing. The description given to the constructor is kept only so that a
 * failed set can be reported together with that SDP as JSON. A successful set is reported with
 * code 0, and in both cases the listener, if present, is told.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RTCRemoteSdpObserver implements SdpObserver {
    private PeerConnection rongRTCConnection;
    private SessionDescription sessionDescription;
    private SdpSetRemoteListener listener;

    /**
     * The sdp argument must not be null if onSetFailure can run, since that method calls
     * toJsonString on it.
     */
    public RTCRemoteSdpObserver(SessionDescription sdp, SdpSetRemoteListener observer) {
        this.listener = observer;
        this.sessionDescription = sdp;
    }

    /**
     * No action; this observer only handles set results.
     */
    @Override
    public void onCreateSuccess(SessionDescription sdp) {

    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETREMOTESDP,
                "code", 0);
        if (listener != null) {
            listener.onRemoteSdpSetSuccess();
        }
    }

    @Override
    public void onCreateFailure(String error) {
    }

    @Override
    public void onSetFailure(String error) {
        ReportUtil.libError(ReportUtil.TAG.SETREMOTESDP,
                "code|errorMsg|sdp",
                RTCErrorCode.RongRTCCodeSessionNegotiateSetRemoteError.getValue(),error,sessionDescription.toJsonString());
        if (listener != null) {
            listener.onRemoteSetError(error);
        }
    }

    public interface SdpSetRemoteListener {
        void onRemoteSdpSetSuccess();

        void onRemoteSetError(String erro);
    }
}
