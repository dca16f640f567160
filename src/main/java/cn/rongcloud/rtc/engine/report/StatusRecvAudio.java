package cn.rongcloud.rtc.engine.report;

/**
 * Audio level of one received audio track, taken from one stats report. The user id stays empty
 * when the track cannot be matched to a user.
 */
public class StatusRecvAudio {
    public String googTrackId;
    public String audioOutputLevel;
    /**
     * Starts empty rather than null, so unmatched tracks still read as a string.
     */
    public String userID = "";
}
