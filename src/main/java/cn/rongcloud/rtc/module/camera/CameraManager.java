package cn.rongcloud.rtc.module.camera;

import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.CapturerObserver;

/**
 * The camera behind the default video stream. Sizes are given height first, then width. The
 * result of a start is whether the camera in use is the front one.
 */
public interface CameraManager {

    /**
     * Where the captured frames and the started/stopped events go.
     */
    void setCaptureObserver(CapturerObserver observer);

    /**
     * Starts the camera chosen last (the front one at first).
     */
    void startCamera(int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback);

    /**
     * Starts the camera with this index in the device list.
     */
    void startCamera(int cameraId, int height, int width, int fps, IRCRTCResultDataCallback<Boolean> callback);

    /**
     * Switches to the next camera.
     */
    void switchCamera(CameraVideoCapturer.CameraSwitchHandler handler);

    /**
     * Moves to the camera with this device index. needMirror concerns only the preview, not the
     * captured frames.
     */
    void switchCamera(int cameraId, boolean needMirror, CameraVideoCapturer.CameraSwitchHandler handler);

    void stopCamera();

    /**
     * Applies a new capture format; restarts the capture if it runs.
     */
    void restartCamera(int height, int width, int fps);

    boolean isCapturing();

    void setCameraDisplayOrientation(int orientation);

    void setFrameOrientation(int orientation);

    boolean isFrontCamera();

    boolean isCameraFocusSupported();

    boolean isCameraExposurePositionSupported();

    /**
     * x and y are positions in the preview. The result tells whether the exposure request was
     * made; it is false when the camera is not running.
     */
    boolean setCameraExposurePositionInPreview(float x, float y);

    /**
     * Same as the exposure call, for focus.
     */
    boolean setCameraFocusPositionInPreview(float x, float y);

    void release();
}
