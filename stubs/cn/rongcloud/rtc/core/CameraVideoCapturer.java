/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a camera capturer and its
 * callback interfaces (see Camera1Enumerator for the stand-in camera).
 */
package cn.rongcloud.rtc.core;

import android.content.Context;
import android.graphics.Rect;

public interface CameraVideoCapturer {

    interface CameraSwitchHandler {
        void onCameraSwitchDone(boolean isFrontCamera);

        void onCameraSwitchError(String errorDescription);
    }

    /** Camera events; the stand-in camera reports none of them (callers pass null). */
    interface CameraEventsHandler {
    }

    void initialize(SurfaceTextureHelper surfaceTextureHelper, Context applicationContext,
                    CapturerObserver capturerObserver);

    /** Width and height are the sensor (landscape) size; frames carry frameOrientation as rotation. */
    void startCapture(int width, int height, int framerate, int displayOrientation, int frameOrientation);

    void stopCapture();

    boolean isScreencast();

    void switchCamera(CameraSwitchHandler switchEventsHandler);

    boolean isAreaFocusSupported();

    boolean isAreaExposureSupported();

    boolean startFocusOn(float x, float y);

    boolean startExposureOn(float x, float y);

    Rect getAdaptedFrameSize();
}
