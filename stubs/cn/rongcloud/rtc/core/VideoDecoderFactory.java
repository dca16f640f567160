/*
 * Stand-in for the media engine (WebRTC-style, native in the product): video decoder factory.
 * There are no decoders here; the factories only say which kind they are.
 */
package cn.rongcloud.rtc.core;

public interface VideoDecoderFactory {
}
