package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RTCErrorCode;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : IRCRTCResultDataCallback                                   *
 *                                            *
 * PackageName     : 方法执行结果回调                                           *
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCResultDataCallback<T> implements IRCRTCFailedCallback {

    /**
     * 失败回调
     *
     * @param data   泛型入参
     * @param code   返回码
     */
    public void onFailed(T data, RTCErrorCode code) {}

    /**
     * 成功回调
     *
     * @param data 泛型入参
     */
    public abstract void onSuccess(T data);

}
