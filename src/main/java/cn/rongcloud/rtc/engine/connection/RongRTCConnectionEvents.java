/*
 * Declares the callbacks through which a peer connection reports its progress, each tagged with
 * the connection id string. They cover ICE candidates being added and removed, ICE connect and
 * disconnect, closure of the connection, arrival of video and audio tracks with their media type,
 * statistics reports, and errors with a message.
 */
package cn.rongcloud.rtc.engine.connection;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.IceCandidate;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.core.VideoTrack;

/**
 * RongRTCConnection 事件回调
 */
public interface RongRTCConnectionEvents {

    void onIceCandidate(String pcId, IceCandidate iceCandidate);

    void onIceCandidatesRemoved(String pcId, final IceCandidate[] candidates);

    void onIceConnected(String pcId);

    void onIceDisconnected(String pcId);

    void onRongRTCConnectionClosed(String pcId);

    void onVideoTackAdded(String pcId, String trackId, RCRTCMediaType type, VideoTrack videoTrack);

    void onAudioTackAdded(String pcId, String trackId, RCRTCMediaType type, AudioTrack audioTrack);

    void onRongRTCConnectionStatsReady(String pcId, final StatsReport[] reports);

    void onRongRTCConnectionError(String connectionId, String errorMessage);
}
