/*
 * Exposes a native video frame decryptor through the FrameDecryptor interface; create passes the
 * info string to native setup, and release hands the stored handle back to native code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameDecryptor;

public class CustomVideoFrameDecryptor implements FrameDecryptor {
    /**
     * Handle read by getNativeFrameDecryptor, release and toString; no Java method here writes it.
     */
    private long nativeVideoFrameDecryptor;

    @Override
    public long getNativeFrameDecryptor() {
        return nativeVideoFrameDecryptor;
    }

    public static CustomVideoFrameDecryptor create(String info) {
        return new CustomVideoFrameDecryptor(info);
    }

    private CustomVideoFrameDecryptor(String info) {
        nativeCustomVideoFrameDecryptor(info);
    }
    public void release(){
        release(nativeVideoFrameDecryptor);
    }
    @Override
    public String toString() {
        return "nativeVideoFrameDecryptor " + nativeVideoFrameDecryptor;
    }
    private native void nativeCustomVideoFrameDecryptor(String info);
    private native void release(long nativeVideoFrameDecryptor);
}
