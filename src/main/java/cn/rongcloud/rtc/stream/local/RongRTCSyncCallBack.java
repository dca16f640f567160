package cn.rongcloud.rtc.stream.local;

@Deprecated
public interface RongRTCSyncCallBack {
    /**
     * Single-method interface, so callers can pass a lambda.
     */
    void syncActions();
}
