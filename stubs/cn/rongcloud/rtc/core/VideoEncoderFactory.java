/*
 * Stand-in for the media engine (WebRTC-style, native in the product): video encoder factory.
 * There are no encoders here; the factories only say which kind they are.
 */
package cn.rongcloud.rtc.core;

public interface VideoEncoderFactory {
}
