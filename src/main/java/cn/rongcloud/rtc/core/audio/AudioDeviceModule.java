package cn.rongcloud.rtc.core.audio;

/**
 * AudioDeviceModule is a interface for AudioTrack and AudioRecord.
 */
public interface AudioDeviceModule {
    /**
     * Returns a pointer to a VoiceEngine AudioDeviceModule instance.
     */
    public long getNativeAudioDeviceModulePointer();

    /**
     * Releases the native AudioDeviceModule resources.
     */
    public void release();
    /**
     * Mutes or unmutes playout.
     */
    public void setSpeakerMute(boolean mute);
    /**
     * Mutes or unmutes recording.
     */
    public void setMicrophoneMute(boolean mute);
    /**
     * Enable acoustic echo canceler on device.
     */
    public void setEcho(boolean enable);
    /**
     * Change input device while recording.
     */
    public void changeAudioInput();
}
