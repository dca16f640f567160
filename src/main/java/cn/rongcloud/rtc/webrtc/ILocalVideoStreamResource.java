/*
 * Local video source settings: size, frame rate, bitrate bounds, screencast flag and preserved
 * flag. PeerConnectionFactoryHolder reads these when it creates video tracks.
 */
package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCStreamType;

public interface ILocalVideoStreamResource extends IStreamResource {
    int getWidth();
    int getHeight();
    RCRTCParamsType.RCRTCVideoFps getVideoFps();
    int getMinBitrate();
    int getMaxBitrate();
    boolean isScreencast();
    RCRTCStreamType getStreamType();
    boolean isPreserved();
}
