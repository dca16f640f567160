package cn.rongcloud.rtc.core.audio;

import java.nio.ByteBuffer;

/**
 * Receives every buffer of captured microphone PCM before it is sent. A listener may change the
 * samples in place (mixing or replacing them); the change goes out with the stream.
 */
public interface OnAudioBufferAvailableListener {

    /**
     * Called on the audio capture thread, once per captured chunk (10 ms).
     *
     * @param buffer         captured samples, in native byte order; its capacity equals the chunk
     *                       size
     * @param bufferSize     number of valid bytes in the buffer
     * @param sampleRate     sample rate in Hz
     * @param channels       number of interleaved channels
     * @param bytesPerSample sample format of the buffer; 2 means 16-bit PCM (the only format the
     *                       capture delivers)
     */
    void onAudioBuffer(ByteBuffer buffer, int bufferSize, int sampleRate, int channels, int bytesPerSample);
}
