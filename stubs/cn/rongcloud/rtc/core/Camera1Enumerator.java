/*
 * Stand-in for the media engine (WebRTC-style, native in the product): the camera list.
 * There is no camera here. Real: two stand-in devices, "Camera 0, Facing back, Orientation 90"
 * and "Camera 1, Facing front, Orientation 270"; their capturers report start/stop/switch to the
 * observer and deliver gray NV21 frames at the requested rate from a thread of their own.
 */
package cn.rongcloud.rtc.core;

public class Camera1Enumerator implements CameraEnumerator {

    static final String BACK = "Camera 0, Facing back, Orientation 90";
    static final String FRONT = "Camera 1, Facing front, Orientation 270";

    private final boolean captureToTexture;

    public Camera1Enumerator(boolean captureToTexture) {
        this.captureToTexture = captureToTexture;
    }

    @Override
    public String[] getDeviceNames() {
        return new String[] {BACK, FRONT};
    }

    @Override
    public boolean isFrontFacing(String deviceName) {
        return FRONT.equals(deviceName);
    }

    /** A capturer for a listed device, or null for an unknown name. */
    @Override
    public CameraVideoCapturer createCapturer(String deviceName,
                                              CameraVideoCapturer.CameraEventsHandler eventsHandler) {
        // Unlike WebRTC's Camera1Enumerator, an unknown name gives null here, and eventsHandler is
        // dropped.
        if (!BACK.equals(deviceName) && !FRONT.equals(deviceName)) {
            return null;
        }
        return new StandInCameraCapturer(this, deviceName, captureToTexture);
    }
}
