/*
 * Exposes a native audio frame encryptor through the FrameEncryptor interface; create passes the
 * info string to native setup, and release hands the stored handle back to native code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameEncryptor;

public class CustomAudioFrameEncryptor implements FrameEncryptor {

    /**
     * Handle read by getNativeFrameEncryptor, release and toString; no Java method here writes it.
     */
    private long nativeAudioFrameEncryptor;

    @Override
    public long getNativeFrameEncryptor() {
        return nativeAudioFrameEncryptor;
    }

    public static CustomAudioFrameEncryptor create(String info) {
        return new CustomAudioFrameEncryptor(info);
    }

    private CustomAudioFrameEncryptor(String info) {
        nativeCustomAudioFrameEncryptor(info);
    }
    public void release(){
        release(nativeAudioFrameEncryptor);
    }
    @Override
    public String toString() {
        return "nativeAudioFrameEncryptor " + nativeAudioFrameEncryptor;
    }
    private native void nativeCustomAudioFrameEncryptor(String info);
    private native void release(long nativeAudioFrameEncryptor);
}
