package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCStreamType;

/**
 * A subscribed remote video stream. The stream type says whether the normal or the tiny (small
 * size) version is subscribed; it goes to the media server as "simulcast".
 */
public interface IRemoteVideoStreamResource extends IStreamResource {
    /**
     * Normal or tiny version; the only member added to IStreamResource.
     */
    RCRTCStreamType getStreamType();
}
