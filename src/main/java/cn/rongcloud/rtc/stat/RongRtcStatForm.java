/*
 * Holds the statistics for one published or received media track and renders them as one
 * tab-separated row. Every metric starts at -1, and that value stays in the row for any metric
 * never assigned. The track id links the form to add and remove requests keyed by the same text.
 */
package cn.rongcloud.rtc.stat;

import cn.rongcloud.rtc.base.RCRTCMediaType;

public class RongRtcStatForm {

    public String googPlisReceived = "-1";

    public String googNacksReceived = "-1";

    public String audioLevel = "-1";


    public final String mediaId;


    public final RCRTCMediaType mediaType;


    /**
     * Built as mediaId, "_", then the media type's description; for stream s1 with VIDEO this is
     * "s1_" followed by VIDEO's description.
     */
    public final String trackId;

    /**
     *  可能存在的 sub stream id
     */
    public final String realTrackId;

    public float bitRabte = -1;

    public float packetLostRate = -1;

    public int frameWidth = -1;

    public int frameHeight = -1;

    public int audioSample = -1;

    public int frameRate = -1;

    public int googJitterReceived = -1;

    public String codecName = "-1";

    public int googFirsReceived = -1;

    public int samepleTotalTime = -1;

    public int rtt = -1;

    public int blockInterValTime = -1;

    public String codecType = "-1";

    public int mediaState = -1;


    /**
     * Here realTrackId is the same as the derived trackId.
     */
    public RongRtcStatForm(String mediaId, RCRTCMediaType type) {
        this.mediaId = mediaId;
        mediaType = type;
        trackId = mediaId + "_" + type.getDescription();
        realTrackId = trackId;
    }

    /**
     * realTrackId is taken as given while trackId is still derived from mediaId, so the two can
     * differ.
     */
    public RongRtcStatForm(String realTrackId, String mediaId, RCRTCMediaType type) {
        this.realTrackId = realTrackId;
        this.mediaId = mediaId;
        this.mediaType = type;
        trackId = mediaId + "_" + type.getDescription();
    }

    /**
     * Writes 16 tab-separated columns in a fixed order, with no trailing tab or line end;
     * realTrackId is not written.
     */
    public StringBuilder createFormStr() {
        StringBuilder sb = new StringBuilder();
        sb.append(trackId);
        sb.append("\t");
        sb.append(codecName);
        sb.append("\t");
        sb.append(audioLevel);
        sb.append("\t");
        sb.append(audioSample);
        sb.append("\t");
        sb.append(bitRabte);
        sb.append("\t");
        sb.append(packetLostRate);
        sb.append("\t");
        sb.append(frameRate);
        sb.append("\t");
        // Video writes width*height, for example 640*480, while audio writes -1 in this column
        // whatever the frame fields hold.
        if (isVideo()) {
            sb.append(frameWidth);
            sb.append("*");
            sb.append(frameHeight);
        } else {
            sb.append("-1");
        }
        sb.append("\t");
        sb.append(blockInterValTime);
        sb.append("\t");
        sb.append(googJitterReceived);
        sb.append("\t");
        sb.append(googNacksReceived);
        sb.append("\t");
        sb.append(googPlisReceived);
        sb.append("\t");
        sb.append(rtt);
        sb.append("\t");
        sb.append(googFirsReceived);
        sb.append("\t");
        sb.append(codecType);
        sb.append("\t");
        sb.append(mediaState);
        return sb;
    }

    public boolean isVideo() {
        return mediaType == RCRTCMediaType.VIDEO;
    }
}
