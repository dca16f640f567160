package cn.rongcloud.rtc.custom;

/**
 * Receives the frames of a video decoder, on the decoder's thread.
 */
public interface OnFrameAvailableListener {

    /**
     * One decoded frame as NV21 bytes.
     *
     * @param data        frame data
     * @param width       row stride (or width) of the data
     * @param height      slice height (or height) of the data
     * @param pixelFormat always 0 from the decoders here
     * @param timestamp   presentation time in milliseconds
     */
    void onFrame(byte[] data, int width, int height, int pixelFormat, long timestamp);

    /**
     * The end of the video track was reached.
     */
    void onFrameEnd();
}
