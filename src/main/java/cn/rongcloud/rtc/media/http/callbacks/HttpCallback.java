package cn.rongcloud.rtc.media.http.callbacks;

import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * rtc http 回调接口
 */
public interface HttpCallback<T> {

    /**
     * Called with the result when the HTTP request succeeds.
     */
    void onSuccess(T t);
    /**
     * 错误回调
     * @param code
     */
    void onFail(RTCErrorCode code);

}
