/*
 * Handles the local half of session negotiation: when a session description is created, it
 * rewrites the SDP text through two codec-preference passes, keeps the result and applies it to
 * the connection as the local description, passing itself as the observer. The same instance then
 * gets the set outcome, and a successful set hands the stored description to the listener. Create
 * and set failures are reported and passed on as error strings. The set callbacks read the
 * description stored in onCreateSuccess, so they rely on the create step having run first on this
 * instance.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SdpObserver;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.utils.RTCSDPTools;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RTCLocalSdpObserver implements SdpObserver {
    private static final String TAG_2 = "RongRTCLocalSdpObserver";
    private PeerConnection rongRTCConnection;
    private RCRTCConfigImpl config;
    /**
     * Built in onCreateSuccess and read later by onSetSuccess and onSetFailure; it stays null
     * until a create has succeeded.
     */
    private SessionDescription sessionDescription;
    /**
     * Passed to both codec-preference passes along with the config.
     */
    private int totalMaxBitRate;
    private RTCSdpLocalSetListener listener;
    private String mRoomId;

    public RTCLocalSdpObserver(String roomId, RCRTCConfigImpl rtcConfig, PeerConnection rongRTCConnection, int totalMaxBitRate, RTCSdpLocalSetListener sdpSetListener) {
        this.listener = sdpSetListener;
        this.config = rtcConfig;
        this.rongRTCConnection = rongRTCConnection;
        this.totalMaxBitRate = totalMaxBitRate;
        mRoomId = roomId;
    }

    @Override
    public void onSetSuccess() {
        ReportUtil.libRes(ReportUtil.TAG.SETLOCALSDP,
                "code", 0);
        if (listener != null) {
            listener.onLocalSdpSetSuccess(sessionDescription);
        }
    }

    @Override
    public void onCreateSuccess(SessionDescription sdp) {
        ReportUtil.libRes(ReportUtil.TAG.CREATEOFFER,
                "code", 0);
        String sdpString = sdp.description;
        // The second pass works on the output of the first, so the order of these two calls
        // decides the final SDP text.
        sdpString = RTCSDPTools.preferCodec(config, sdpString, "H264", false, totalMaxBitRate);
        sdpString = RTCSDPTools.preferCodec(config, sdpString, null, true, totalMaxBitRate);
        // Keeps the original type and swaps in the rewritten text; this object, not the incoming
        // one, is what gets applied and later handed to the listener.
        sessionDescription = new SessionDescription(sdp.type, sdpString);
        ReportUtil.libTask(ReportUtil.TAG.SETLOCALSDP,
                "roomId", mRoomId);
        // A missing or closed connection skips the set and is reported with the negotiate-offer
        // error code under the set-local tag.
        if (rongRTCConnection != null && !rongRTCConnection.isClose()) {
            // Passing this instance routes the set result back to onSetSuccess or onSetFailure
            // below.
            rongRTCConnection.setLocalDescription(RTCLocalSdpObserver.this,sessionDescription);
        } else {
            ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP,
                    "code|desc",
                    RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(),
                    "PeerConnection is Null or close");
            listener.onLocalSetError("PeerConnection is Null or close");
        }
    }

    @Override
    public void onCreateFailure(final String error) {
        ReportUtil.libError(ReportUtil.TAG.CREATEOFFER,
                "code|desc",
                RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(),error);
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }

    @Override
    public void onSetFailure(final String error) {
        ReportUtil.libError(ReportUtil.TAG.SETLOCALSDP,
                "code|desc|sdp",
                RTCErrorCode.RongRTCCodeSessionNegotiateOfferError.getValue(),
                error,sessionDescription.toJsonString());
        if (listener != null) {
            listener.onLocalSetError(error);
        }
    }

    public interface RTCSdpLocalSetListener {
        void onLocalSdpSetSuccess(SessionDescription sdp);

        void onLocalSetError(String error);
    }
}
