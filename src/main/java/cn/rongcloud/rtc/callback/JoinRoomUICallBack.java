/*
 * Adapts JoinRoomCallBack for subclasses. Failures are posted to CenterManager's UI handler and
 * run later. Success calls onUiSuccess directly, on whatever thread reported it.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.room.RongRTCRoom;

public abstract class JoinRoomUICallBack implements JoinRoomCallBack {


    @Override
    public void onSuccess(RongRTCRoom room) {
        onUiSuccess(room);
    }
    protected abstract void onUiSuccess(RongRTCRoom room);
    protected abstract void onUiFailed(RTCErrorCode errorCode);

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }
}
