package cn.rongcloud.rtc.events;

import cn.rongcloud.rtc.api.report.StatusReport;

import java.util.HashMap;

/**
 * RTC 在音视频过程中的一些状态报告汇总
 */
public interface RongRTCStatusReportListener {

    /**
     * 音频输入音量
     *
     * @param volume 当前本地音频音量
     */
    void onAudioInputLevel(String volume);

    /**
     * 音频输出音量
     *
     * @param stats 根据针对StreamId的对应音量
     */
    void onAudioReceivedLevel(HashMap<String, String> stats);

    /**
     * 连接统计信息
     *
     * @param statusReport 统计信息
     */
    void onConnectionStats(StatusReport statusReport);

}
