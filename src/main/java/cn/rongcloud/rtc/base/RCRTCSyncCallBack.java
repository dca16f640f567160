/*
 * Single-method callback that RongRTCCapture.changeAudioScenario hands to the local source
 * manager.
 */
package cn.rongcloud.rtc.base;

@Deprecated
public interface RCRTCSyncCallBack {
    void syncActions();
}
