/*
 * Extends the video output frame listener with a hook that takes a local frame and returns an
 * RCRTCVideoFrame.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.api.callback.IRCRTCVideoOutputFrameListener;
import cn.rongcloud.rtc.base.RCRTCVideoFrame;

public interface ILocalVideoFrameListener extends IRCRTCVideoOutputFrameListener {
    RCRTCVideoFrame processVideoFrame(RCRTCVideoFrame videoFrame);
}
