package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.RCRTCAudioMixingStateChangeListener;
import cn.rongcloud.rtc.core.audio.AudioMixer;

/**
 * Abstract face of the audio mixer. Callers get the instance only through getInstance; the enums
 * describe the mixing mode and the state that is reported.
 */
public abstract class RCRTCAudioMixer {

    /**
     * The mode of mixing
     */
    public enum Mode {
        /**
         * Only publish the local microphone
         */
        NONE,
        /**
         * Music and microphone mixing
         */
        MIX,
        /**
         * Replace the microphone with music
         */
        REPLACE;
    }

    /**
     * The state of audio mixing.
     */
    public enum MixingState {
        /**
         * mixing is playing.
         */
        PLAY,

        /**
         * The mixing is paused.
         */
        PAUSED,

        /**
         * The mixing is stopped.
         */
        STOPPED;
    }

    /**
     * Always delegates to AudioMixer.getInstance(), so every caller shares the same mixer object.
     */
    public static RCRTCAudioMixer getInstance() {
        return AudioMixer.getInstance();
    }

    /**
     * Set the mode of mixing audio stream.
     * @param playback 是否发布文件到远端
     */
    public abstract void setPlayback(boolean playback);

    /**
     * Set the mixing audio file.
     * @param audioPath audio file path
     * @param mode mixing mode
     * @param publish publish to the remote user
     * @param loopCount The times of rolling.
     * @return return if the file exists and format is correct return true
     */
    public abstract boolean startMix(String audioPath, Mode mode, boolean publish, int loopCount);


    public abstract void stop();

    public abstract void pause();

    public abstract void resume();

    /**
     * Feeds a raw audio buffer into the mixer. The mode argument selects, per call, whether the
     * data is mixed with the microphone, replaces it, or is not used, as listed in Mode.
     */
    public abstract void write(byte[] buffer, int channel, int sample, int len, int timestamp,
            RCRTCAudioMixer.Mode mode);


    public abstract void setVolume(int volume);

    /**
     * Set the volume of the mixed audio file.
     * @param volume  set mixing volume.
     */
    public abstract void setMixingVolume(int volume);

    /**
     * Get the volume of the mixed audio file.
     * @return  get Mixing Volume.
     */
    public abstract int getMixingVolume();

    /**
     * Set the local  volume of the audio file.
     * @param volume set  Playback Volume.
     */
    public abstract void setPlaybackVolume(int volume);

    /**
     * Read counterpart of setPlaybackVolume, which sets the local volume of the audio file.
     */
    public abstract int getPlaybackVolume();

    /**
     * Get the duration of the audio file. Unit: ms
     * @param audioPath  audio file path
     * @return return duration  of audio file.
     */
    public abstract int getDurationMillis(String audioPath);

    /**
     * Get the time length of the playing mixing audio. Unit: ms
     * @return return playing audio duration.
     */
    public abstract int getDurationMillis();


    /**
     * Obtain the playback position of the playing mixing audio. Unit: ms
     * @return return current audio position.
     */
    public abstract float getCurrentPosition();

    /**
     * Set the time position of Back audio.
     * @param pos set audio position.
     */
    public abstract void seekTo(float pos);


    /**
     * Receives MixingState changes for the shared mixer instance.
     */
    public abstract void setAudioMixingStateChangeListener(RCRTCAudioMixingStateChangeListener listener);

}
