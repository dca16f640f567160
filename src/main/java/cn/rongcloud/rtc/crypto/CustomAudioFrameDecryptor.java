/*
 * Exposes a native audio frame decryptor through the FrameDecryptor interface; create passes the
 * info string to native setup, and release hands the stored handle back to native code.
 */
package cn.rongcloud.rtc.crypto;

import cn.rongcloud.rtc.core.FrameDecryptor;

public class CustomAudioFrameDecryptor implements FrameDecryptor {
    /**
     * Handle read by getNativeFrameDecryptor, release and toString; no Java method here writes it.
     */
    private long nativeAudioFrameDecryptor;

    @Override
    public long getNativeFrameDecryptor() {
        return nativeAudioFrameDecryptor;
    }

    public static CustomAudioFrameDecryptor create(String info) {
        return new CustomAudioFrameDecryptor(info);
    }

    private CustomAudioFrameDecryptor(String info) {
        nativeCustomAudioFrameDecryptor(info);
    }

    public void release(){
        release(nativeAudioFrameDecryptor);
    }
    @Override
    public String toString() {
        return "nativeAudioFrameDecryptor " + nativeAudioFrameDecryptor;
    }
    private native void nativeCustomAudioFrameDecryptor(String info);
    private native void release(long nativeFrameDecryptor);
}
