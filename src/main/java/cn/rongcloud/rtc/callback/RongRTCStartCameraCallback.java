/*
 * Reports the outcome of starting the camera: a boolean result when done, or an integer error code
 * on error.
 */
package cn.rongcloud.rtc.callback;

public interface RongRTCStartCameraCallback {
    void onDone(boolean result);

    void onError(int errorCode);
}
