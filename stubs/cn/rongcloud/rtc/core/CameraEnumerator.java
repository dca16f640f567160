/*
 * Stand-in for the media engine (WebRTC-style, native in the product): lists cameras and makes
 * capturers for them.
 */
package cn.rongcloud.rtc.core;

public interface CameraEnumerator {

    String[] getDeviceNames();

    boolean isFrontFacing(String deviceName);

    CameraVideoCapturer createCapturer(String deviceName, CameraVideoCapturer.CameraEventsHandler eventsHandler);
}
