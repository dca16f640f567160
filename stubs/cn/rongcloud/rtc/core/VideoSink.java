/*
 * Stand-in for the media engine (WebRTC-style, native in the product): consumer of video frames.
 */
package cn.rongcloud.rtc.core;

public interface VideoSink {

    void onFrame(VideoFrame frame);
}
