package cn.rongcloud.rtc.engine.report;

/**
 * Audio level of the local (sent) audio track, taken from one stats report.
 */
public class StatusAudio {
    /**
     * A string, not a number; readers parse it when they need a level.
     */
    public String audioInputLevel;
}
