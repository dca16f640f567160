/*
 * Receives a remote video frame along with the RongRTCStream it came from.
 */
package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.base.RCRTCRemoteVideoFrame;
import cn.rongcloud.rtc.stream.RongRTCStream;

public interface IRemoteVideoFrameListener {

    void onFrame(RongRTCStream stream, RCRTCRemoteVideoFrame frame);
}
