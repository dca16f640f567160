/*
 * Stand-in for the media engine (WebRTC-style, native in the product): a media stream (Plan-B:
 * many tracks per stream). Real: the id, the audio/video track lists and the set of preserved
 * tracks (added without being owned: dispose() leaves them alone).
 */
package cn.rongcloud.rtc.core;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class MediaStream {

    public final List<AudioTrack> audioTracks = new CopyOnWriteArrayList<>();
    public final List<VideoTrack> videoTracks = new CopyOnWriteArrayList<>();

    private final String id;
    private final Set<MediaStreamTrack> preservedTracks =
            Collections.newSetFromMap(new ConcurrentHashMap<MediaStreamTrack, Boolean>());

    MediaStream(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean addTrack(MediaStreamTrack track) {
        if (track instanceof AudioTrack) {
            AudioTrack audioTrack = (AudioTrack) track;
            // A track already listed still gives true here, while WebRTC's MediaStream returns
            // false for it.
            if (!audioTracks.contains(audioTrack)) {
                audioTracks.add(audioTrack);
            }
            return true;
        }
        if (track instanceof VideoTrack) {
            VideoTrack videoTrack = (VideoTrack) track;
            if (!videoTracks.contains(videoTrack)) {
                videoTracks.add(videoTrack);
            }
            return true;
        }
        return false;
    }

    /** Adds a track that stays owned by its creator: dispose() does not dispose it. */
    public boolean addPreservedTrack(VideoTrack track) {
        if (track == null) {
            return false;
        }
        preservedTracks.add(track);
        return addTrack(track);
    }

    public boolean removeTrack(MediaStreamTrack track) {
        preservedTracks.remove(track);
        if (track instanceof AudioTrack) {
            return audioTracks.remove(track);
        }
        if (track instanceof VideoTrack) {
            return videoTracks.remove(track);
        }
        return false;
    }

    public int getAllTrackSize() {
        return audioTracks.size() + videoTracks.size();
    }

    /** Removes every track and disposes the ones this stream owns (not the preserved ones). */
    public void dispose() {
        for (AudioTrack track : audioTracks) {
            audioTracks.remove(track);
            if (!preservedTracks.contains(track)) {
                track.dispose();
            }
        }
        for (VideoTrack track : videoTracks) {
            videoTracks.remove(track);
            if (!preservedTracks.contains(track)) {
                track.dispose();
            }
        }
        preservedTracks.clear();
    }

    @Override
    public String toString() {
        return "[" + id + ":A=" + audioTracks.size() + ":V=" + videoTracks.size() + "]";
    }
}
