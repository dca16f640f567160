/*
 * Callback for a live-stream subscription: it reports success or an error code, and hands over
 * each live audio or video stream as it arrives.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;

public interface JoinLiveCallBack {

    void onSuccess();

    void onFailed(RTCErrorCode code);

    void onVideoStreamReceived(RongRTCLiveAVInputStream stream);

    void onAudioStreamReceived(RongRTCLiveAVInputStream stream);
}
