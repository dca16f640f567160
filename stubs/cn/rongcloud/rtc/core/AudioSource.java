/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an audio source.
 * Real: it keeps the audio-processing constraints it was created or updated with (there is no
 * audio processing here).
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

public class AudioSource {

    private static final String TAG = "AudioSource";

    private volatile MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void updateOptions(MediaConstraints constraints) {
        this.constraints = constraints;
        FinLog.d(TAG, "updateOptions: " + constraints);
    }

    MediaConstraints getConstraints() {
        return constraints;
    }
}
