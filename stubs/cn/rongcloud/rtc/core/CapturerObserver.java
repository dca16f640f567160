/*
 * Stand-in for the media engine (WebRTC-style, native in the product): receives capturer events and
 * frames (a VideoSource hands out one that forwards frames to its tracks).
 */
package cn.rongcloud.rtc.core;

public interface CapturerObserver {

    void onCapturerStarted(boolean success);

    void onCapturerStopped();

    void onFrameCaptured(VideoFrame frame);
}
