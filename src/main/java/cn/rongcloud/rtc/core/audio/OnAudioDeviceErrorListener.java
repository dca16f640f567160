package cn.rongcloud.rtc.core.audio;

/**
 * Told when the low-latency audio device fails; the receiver may switch the audio input.
 */
public interface OnAudioDeviceErrorListener {

    /**
     * @param error -1 the audio engine failed, -2 the recorder failed, -3 the player failed;
     *              other values name a device error without a part
     */
    void onAudioDeviceError(int error);
}
