package cn.rongcloud.rtc.custom;

/**
 * Receives the PCM of an audio decoder, on the decoder's thread.
 */
public interface OnPcmAvailableListener {

    /**
     * @param data   decoded PCM; the array belongs to the listener
     * @param timeUs presentation time in microseconds
     */
    void onPcm(byte[] data, long timeUs);

    /**
     * The end of the audio track was reached.
     */
    void onPcmEnd();
}
