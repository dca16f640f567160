package cn.rongcloud.rtc.api.report;

/**
 * Owner of a media track in the status reports: the user id and the media stream id the track
 * belongs to. The maps that hold it are keyed by track id.
 */
public class ReportUserInfo {
    /**
     * Both ids are fixed at construction. A track that changes owner needs a new instance in the
     * map.
     */
    private final String userId;
    private final String mediaStreamId;

    public ReportUserInfo(String userId, String mediaStreamId) {
        this.userId = userId;
        this.mediaStreamId = mediaStreamId;
    }

    public String getUserId() {
        return userId;
    }

    public String getMediaStreamId() {
        return mediaStreamId;
    }
}
