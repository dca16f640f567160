package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * Common failure half of every result callback. Callers that only need to report an error take
 * this type; whether a success call exists depends on the concrete callback.
 */
public interface IRCRTCFailedCallback {

    /**
     * 失败回调
     *
     * @param errorCode 错误码
     */
    void onFailed(RTCErrorCode errorCode);
}
