/*
 * Declares the deprecated contract for RTC room and live-stream operations: joining and quitting a
 * room by id, subscribing to and unsubscribing from a live stream by URL, setting a media server
 * URL, and creating a video view. Outcomes of the asynchronous operations are delivered through
 * the callback arguments.
 */
package cn.rongcloud.rtc;

import android.content.Context;

import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.callback.JoinLiveUICallBack;
import cn.rongcloud.rtc.callback.JoinRoomUICallBack;
import cn.rongcloud.rtc.callback.RongRTCResultUICallBack;
import cn.rongcloud.rtc.room.RongRTCRoomConfig;

@Deprecated
public interface EngineInterface {
    void joinRoom(String roomId, JoinRoomUICallBack callback);

    void quitRoom(String roomId, RongRTCResultUICallBack back);

    void subscribeLiveAVStream(String url, RongRTCRoomConfig.LiveType mode, JoinLiveUICallBack back);

    void unsubscribeLiveAVStream(String url, RongRTCResultUICallBack back);

    void setMediaServerUrl(String url);

    RCRTCVideoView createVideoView(Context context);
}
