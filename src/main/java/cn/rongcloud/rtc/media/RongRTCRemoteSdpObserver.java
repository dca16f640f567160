/*
 * Relays the result of setting a remote description to a listener. The description is kept only so
 * that a failed set can be reported with its SDP; the create callbacks do nothing, so only set
 * outcomes reach the listener.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RongRTCRemoteSdpObserver implements SdpObserver {

    private PeerConnection rongRTCConnection;
    private SdpSetRemoteListener listener;
    private final RongCenterConfig config;
    private SessionDescription sessionDescription;

    /**
     * sessionDescription is the value reported on failure and must not be null, since onSetFailure
     * calls toJsonString on it.
     */
    public RongRTCRemoteSdpObserver(SessionDescription sessionDescription, RongCenterConfig config, PeerConnection rongRTCConnection, SdpSetRemoteListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
        this.sessionDescription = sessionDescription;
    }

    public interface SdpSetRemoteListener {

        void onRemoteSdpSetSuccess();

        void onRemoteSetError(String errMsg);
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {

    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETREMOTESDP, "code", 0);
        if (this.listener != null) {
            this.listener.onRemoteSdpSetSuccess();
        }
    }

    @Override
    public void onCreateFailure(String errorMsg) {

    }

    @Override
    public void onSetFailure(String errorMsg) {
        // Reports the error text together with the SDP, then passes the text to the listener.
        ReportUtil.libRes(ReportUtil.TAG.SETREMOTESDP, "errorMsg|sdp", errorMsg,sessionDescription.toJsonString());
        if (this.listener != null) {
            this.listener.onRemoteSetError(errorMsg);
        }
    }

}
