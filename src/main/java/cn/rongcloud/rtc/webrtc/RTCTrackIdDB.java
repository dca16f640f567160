package cn.rongcloud.rtc.webrtc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Maps the media engine's track ids to the library's own track ids ("streamId_kind" for remote
 * tracks, the same id for local ones). Written from the connection's event thread and read from
 * the stats thread, so the map is concurrent.
 */
public class RTCTrackIdDB {

    /**
     * Holder idiom: the instance is made on the first getInstance, and class initialization makes
     * that thread-safe without a lock.
     */
    private static class Holder {
        private static final RTCTrackIdDB INSTANCE = new RTCTrackIdDB();
    }

    public static RTCTrackIdDB getInstance() {
        return Holder.INSTANCE;
    }

    private final Map<String, String> mTrackIds = new ConcurrentHashMap<>();

    private RTCTrackIdDB() {
    }

    /**
     * A null id on either side is ignored; a known media-engine id is remapped.
     */
    public void addTrackId(String webrtcTrackId, String rcTrackId) {
        if (webrtcTrackId == null || rcTrackId == null) {
            return;
        }
        // For a repeated media-engine id the last write wins.
        mTrackIds.put(webrtcTrackId, rcTrackId);
    }

    /**
     * @return the library's track id, or null when the media-engine id is unknown
     */
    public String getRCTrackId(String webrtcTrackId) {
        if (webrtcTrackId == null) {
            return null;
        }
        return mTrackIds.get(webrtcTrackId);
    }

    public void removeWebRTCTrackId(String webrtcTrackId) {
        if (webrtcTrackId == null) {
            return;
        }
        mTrackIds.remove(webrtcTrackId);
    }

    /**
     * Drops every mapping. The instance is process-wide, so nothing else resets it.
     */
    public void clear() {
        mTrackIds.clear();
    }
}
