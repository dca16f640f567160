/*
 * Exposes a native video frame encryptor through the FrameEncryptor interface; create passes the
 * info string to native setup, and release hands the stored handle back to native code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameEncryptor;

public class CustomVideoFrameEncryptor implements FrameEncryptor {
    /**
     * Handle read by getNativeFrameEncryptor, release and toString; no Java method here writes it.
     */
    private long nativeVideoFrameEncryptor;

    @Override
    public long getNativeFrameEncryptor() {
        return nativeVideoFrameEncryptor;
    }

    public static CustomVideoFrameEncryptor create(String info) {
        return new CustomVideoFrameEncryptor(info);
    }

    private CustomVideoFrameEncryptor(String info) {
        nativeCustomVideoFrameEncryptor(info);
    }
    public void release(){
        release(nativeVideoFrameEncryptor);
    }
    @Override
    public String toString() {
        return "nativeVideoFrameEncryptor " + nativeVideoFrameEncryptor;
    }
    private native void nativeCustomVideoFrameEncryptor(String info);
    private native void release(long nativeVideoFrameEncryptor);
}
