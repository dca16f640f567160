/*
 * Callback for EGL creation failure, carrying the user id, the view tag and the exception.
 */
package cn.rongcloud.rtc.events;

public interface RongRTCEglEventListener {
    void onCreateEglFailed(String userId, String tag,Exception e);
}
