/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a sender-side frame encryptor.
 */
package cn.rongcloud.rtc.core;

public interface FrameEncryptor {

    long getNativeFrameEncryptor();
}
