/*
 * Callback with no result value: it gets a plain success signal or an RTCErrorCode on failure.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface RongRTCResultCallBack {

    void onSuccess();


    void onFailed(RTCErrorCode errorCode);
}
