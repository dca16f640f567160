/*
 * Stand-in for the media engine (WebRTC-style, native in the product): base of audio/video tracks.
 * Real: id, kind ("audio"/"video"), the enabled flag and the disposed state are plain Java state.
 */
package cn.rongcloud.rtc.core;

public class MediaStreamTrack {

    public static final String AUDIO_TRACK_KIND = "audio";
    public static final String VIDEO_TRACK_KIND = "video";

    private final String id;
    private final String kind;
    private volatile boolean enabled = true;
    private volatile boolean disposed;

    MediaStreamTrack(String id, String kind) {
        this.id = id;
        this.kind = kind;
    }

    public String id() {
        return id;
    }

    public String kind() {
        return kind;
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean setEnabled(boolean enable) {
        if (disposed) {
            return false;
        }
        enabled = enable;
        return true;
    }

    public void dispose() {
        disposed = true;
    }

    boolean isDisposed() {
        return disposed;
    }

    void checkNotDisposed() {
        if (disposed) {
            throw new IllegalStateException("MediaStreamTrack has been disposed.");
        }
    }

    @Override
    public String toString() {
        return kind + "Track[" + id + (enabled ? "" : ", disabled") + (disposed ? ", disposed" : "") + "]";
    }
}
