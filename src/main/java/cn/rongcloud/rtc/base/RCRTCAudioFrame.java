package cn.rongcloud.rtc.base;

/**
 * One block of PCM audio handed to an audio data listener. The producer reuses the same object
 * and byte array for every callback, so a listener must copy what it keeps.
 */
public class RCRTCAudioFrame {
    /**
     * Stored as given, not copied. The array may be longer than length, and only the first length
     * bytes are PCM.
     */
    private byte[] bytes;
    /**
     * Example: 10 ms of 48 kHz mono 16-bit PCM is 480 samples x 2 bytes = 960.
     */
    private int length;
    private int channels;
    private int sampleRate;
    private int audioFormat;

    public RCRTCAudioFrame() {
    }

    /**
     * The PCM data.
     */
    public byte[] getBytes() {
        return bytes;
    }

    public void setBytes(byte[] bytes) {
        this.bytes = bytes;
    }

    /**
     * Number of valid bytes in getBytes().
     */
    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getChannels() {
        return channels;
    }

    public void setChannels(int channels) {
        this.channels = channels;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Sample format of the data, as given by the audio device.
     */
    public int getAudioFormat() {
        return audioFormat;
    }

    public void setAudioFormat(int audioFormat) {
        this.audioFormat = audioFormat;
    }
}
