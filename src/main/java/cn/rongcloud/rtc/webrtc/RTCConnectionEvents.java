/*
 * Receives peer connection callbacks and turns them into engine events. An ICE disconnect triggers
 * a reconnect. A new remote track gets a composed track id, its stream id is split into user id
 * and tag, and it is reported to the engine, to stream statistics and to the status report
 * manager. Removed streams have their track ids dropped. The other ICE and error callbacks do
 * nothing here.
 */
package cn.rongcloud.rtc.webrtc;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.report.RTCStatusReportManager;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.stat.RongRtcStatMagr;
import cn.rongcloud.rtc.utils.ReportUtil;

public class RTCConnectionEvents {

    /**
     * Must be set before onAddTrack runs, which uses it without a null check.
     */
    private RTCStatusReportManager mStatusReportManager;

    public void setStatusReportManager(RTCStatusReportManager manager) {
        this.mStatusReportManager = manager;
    }

    public void onIceCandidate(final IceCandidate candidate) {
    }

    public void onIceCandidatesRemoved(final IceCandidate[] candidates) {
    }

    public void onIceConnected() {
    }

    public void onIceDisconnected() {
        RTCEngineImpl.getInstance().sendMessage(EVENT_RECONNECT);
    }

    public void onRTCConnectionError(String errorMessage) {
    }

    /**
     * The track id is the first stream's id, "_", then the track kind, e.g. stream "u1_cam" with
     * kind "video" gives "u1_cam_video". Without a stream it gives "_video". A receiver with no
     * track is reported as an error and ignored.
     */
    public void onAddTrack(final RtpReceiver rtpReceiver, final MediaStream[] streams) {
        String streamId = "";
        MediaStream stream = null;
        if (streams != null && streams.length >= 1) {
            stream = streams[0];
            streamId = stream.getId();
        }

        MediaStreamTrack track = rtpReceiver.track();
        if (track == null) {
            ReportUtil.libError(ReportUtil.TAG.ONADDTRACK, "Track is empty. streamId : " + streamId);
            return;
        }

        StringBuilder trackIdBuilder = new StringBuilder();
        if (stream != null && !TextUtils.isEmpty(stream.getId())) {
            trackIdBuilder.append(stream.getId());
        }
        trackIdBuilder.append("_");
        if (!TextUtils.isEmpty(track.kind())) {
            trackIdBuilder.append(track.kind());
        }

        String trackId = trackIdBuilder.toString();
        ReportUtil.libStatus(ReportUtil.TAG.ONADDTRACK,
                "media|trackId|streamId",
                track.kind(),
                trackId,
                streamId);
        // Maps WebRTC's own track id to the composed id.
        RTCTrackIdDB.getInstance().addTrackId(track.id(), trackId);
        String userId = "";
        String tag = "";
        // streamId 形如 userId_tag
        if (!TextUtils.isEmpty(streamId) && !RTCEngineImpl.getInstance().version2UserIDs.containsKey(streamId)) {
            int split = streamId.lastIndexOf('_');
            if (split > 0 && split < streamId.length()) {
                userId = streamId.substring(0, split);
                if (split < streamId.length() - 1) {
                    tag = streamId.substring(split + 1, streamId.length());
                }
            } else {
                userId = streamId;
            }
        } else {
            userId = streamId;
        }

        // 远端流加入，上报音视频流ID
        RCRTCMediaType mediaType = RCRTCMediaType.parseByDes(track.kind());
        RTCEngineImpl.getInstance().sendMessage(EVENT_CONNECTION_ADD_TRACK, userId, tag, mediaType, track);

        RongRtcStatMagr.instance.reportSubStream(trackId, streamId, mediaType);
        mStatusReportManager.addReport(userId, streamId, trackId);
    }

    /**
     * Drops the recorded id of every audio and video track in the stream.
     */
    public void onRemoveStream(final MediaStream stream) {
        for (MediaStreamTrack audioTrack : stream.audioTracks) {
            RTCTrackIdDB.getInstance().removeWebRTCTrackId(audioTrack.id());
        }
        for (MediaStreamTrack videoTrack : stream.videoTracks) {
            RTCTrackIdDB.getInstance().removeWebRTCTrackId(videoTrack.id());
        }
    }
}
