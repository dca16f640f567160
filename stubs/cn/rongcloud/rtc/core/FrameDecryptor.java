/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a receiver-side frame decryptor.
 */
package cn.rongcloud.rtc.core;

public interface FrameDecryptor {

    long getNativeFrameDecryptor();
}
