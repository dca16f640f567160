package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCVideoFrame;

/**
 * Receives each local video frame (a texture or NV21 frame) before it is sent.
 */
public interface IRCRTCVideoOutputFrameListener {

    /**
     * @return null to leave the frame untouched, or a frame whose texture id / data replaces the
     * original
     */
    RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame videoFrame);
}
