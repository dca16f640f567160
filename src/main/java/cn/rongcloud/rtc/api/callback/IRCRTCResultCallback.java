package cn.rongcloud.rtc.api.callback;

/**
 * Result callback for operations that return no data: exactly one of onSuccess or
 * {@link #onFailed(cn.rongcloud.rtc.base.RTCErrorCode)} is called.
 */
public abstract class IRCRTCResultCallback implements IRCRTCFailedCallback {

    /**
     * 成功回调
     */
    public abstract void onSuccess();
}
