/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an NV21 frame buffer.
 * Real: holds the bytes and the size; setData replaces the frame content in place.
 */
package cn.rongcloud.rtc.core;

public class NV21Buffer implements VideoFrame.Buffer {

    private byte[] data;
    private final int width;
    private final int height;
    private final Runnable releaseCallback;

    public NV21Buffer(byte[] data, int width, int height, Runnable releaseCallback) {
        this.data = data;
        this.width = width;
        this.height = height;
        this.releaseCallback = releaseCallback;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }
}
