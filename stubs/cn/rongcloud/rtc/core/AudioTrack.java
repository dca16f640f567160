/*
 * Stand-in for the media engine (WebRTC-style, native in the product): an audio track.
 * Real: the link to its AudioSource. Local audio reaches no network; remote audio tracks carry
 * no samples (there is no transport).
 */
package cn.rongcloud.rtc.core;

public class AudioTrack extends MediaStreamTrack {

    private volatile AudioSource audioSource;

    AudioTrack(String id, AudioSource source) {
        super(id, AUDIO_TRACK_KIND);
        this.audioSource = source;
    }

    public void setAudioSource(AudioSource source) {
        this.audioSource = source;
    }

    public AudioSource getAudioSource() {
        return audioSource;
    }

    @Override
    public void dispose() {
        audioSource = null;
        super.dispose();
    }
}
