/*
 * Generic callback with the same shape as the data callback: a typed value on success, an
 * RTCErrorCode on failure.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface RongRTCUsersResultCallBack<T> {

    void onSuccess(T data );

    void onFailed(RTCErrorCode errorCode);
}
