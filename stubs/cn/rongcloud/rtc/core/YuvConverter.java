/*
 * Stand-in for the media engine (WebRTC-style, native in the product): GL texture to I420 converter.
 * There is no GL here: it only records whether it was released.
 */
package cn.rongcloud.rtc.core;

public class YuvConverter {

    private volatile boolean released;

    public YuvConverter() {
    }

    public void release() {
        released = true;
    }
}
