/*
 * Turns a freshly created offer into the connection's local description and reports each outcome.
 * onCreateSuccess rewrites the SDP through two preferCodec passes, keeps the result and hands it
 * to setLocalDescription with this same object as observer, so onSetSuccess or onSetFailure follow
 * on it. The listener gets the rewritten description on success, or the error text from either a
 * create or a set failure.
 */
package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RongRTCLocalSdpObserver implements SdpObserver {

    private static final String TAG = "RongRTCLocalSdpObserver";
    private final RongCenterConfig config;
    private PeerConnection rongRTCConnection;
    private SdpLocalSetListener listener;
    private SessionDescription sessionDescription;

    public interface SdpLocalSetListener {

        void onLocalSdpSetSuccess(SessionDescription sessionDescription);

        void onLocalSetError(String errMsg);
    }

    public RongRTCLocalSdpObserver(RongCenterConfig config, PeerConnection rongRTCConnection, SdpLocalSetListener listener) {
        this.listener = listener;
        this.config = config;
        this.rongRTCConnection = rongRTCConnection;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        ReportUtil.libRes(ReportUtil.TAG.CREATEOFFER, "code", 0);
        // The first pass is given the configured video codecs as a string; the second pass works
        // on its output with no codec list and the two flags swapped, so the passes run in this
        // order.
        String sdp = RongRTCConnectionClient.preferCodec(
                this.config,
                sessionDescription.description,
                String.valueOf(this.config.getVideoCodecs()),
                false,
                true);

        sdp = RongRTCConnectionClient.preferCodec(config, sdp, null, true, false);
        this.sessionDescription = new SessionDescription(sessionDescription.type, sdp);

        // With no connection the offer is only reported as an error; the listener is never called,
        // so a waiting caller gets no result.
        if (rongRTCConnection != null) {
            ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP, "roomId", CenterManager.getInstance().getRoomId());
            rongRTCConnection.setLocalDescription(this, this.sessionDescription);
        } else {
            ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "desc", "PeerConnection is Null");
        }
    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP, "code", 0);
        if (this.listener != null) {
            this.listener.onLocalSdpSetSuccess(sessionDescription);
        }
    }

    /**
     * Reported, and the listener is told through onLocalSetError so callers waiting on it get a
     * result for a failed create.
     */
    @Override
    public void onCreateFailure(String errorMsg) {
        ReportUtil.libError(ReportUtil.TAG.CREATEOFFER, "desc", errorMsg);
        if (this.listener != null) {
            this.listener.onLocalSetError(errorMsg);
        }
    }

    @Override
    public void onSetFailure(String errorMsg) {
        // Reports the rewritten description stored by onCreateSuccess alongside the error.
        ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP, "desc|sdp", errorMsg,sessionDescription.toJsonString());
        if (this.listener != null) {
            this.listener.onLocalSetError(errorMsg);
        }
    }
}
