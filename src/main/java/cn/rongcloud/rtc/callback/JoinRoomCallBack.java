/*
 * Callback for joining a room: it gets the joined room on success or an error code on failure.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

public interface JoinRoomCallBack {

    void onSuccess(RongRTCRoom room);

    void onFailed(RTCErrorCode errorCode);
}
