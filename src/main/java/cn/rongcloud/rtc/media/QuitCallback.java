package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * SDP 退出结果回调
 * */
public interface QuitCallback {
    /**
     * Exit successfully
     * */
    void onSuccess();

    /**
     * Exit failed
     *
     * @param errorCode : Error code
     * */
    void onFailed(RTCErrorCode errorCode);
}
