/*
 * Generic callback that delivers a typed result on success or an RTCErrorCode on failure.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface RongRTCDataResultCallBack<T> {

    void onSuccess(T data);


    void onFailed(RTCErrorCode errorCode);
}
