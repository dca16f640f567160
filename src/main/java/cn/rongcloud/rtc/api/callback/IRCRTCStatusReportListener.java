package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.report.StatusReport;

import java.util.HashMap;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : RongRTCStatusReportListener                                *
 *                                            *
 * PackageName     : 状态信息包含音视频信息，通过周期性执行进行回调获取         *
 * 详情见 {@link StatusReport}                                               *
 *                                                                              *
 ********************************************************************************/
public abstract class IRCRTCStatusReportListener {

    /**
     * 统计信息回调
     *
     * @param statusReports 状态报告
     */
    public void onConnectionStats(StatusReport statusReports) {}

    /**
     * 输入音频数据大小报告
     *
     * @param audioLevel 音频等级
     *                   @see {RCRTCAudioLevel}
     */
    @Deprecated
    public void onAudioInputLevel(String audioLevel) {}

    /**
     * 收到音频数据大小报告, 输出音频大小 <tag, audioLevel>
     *
     * @param audioLevels 音频等级Map
     *                   @see {RCRTCAudioLevel}
     */
    @Deprecated
    public void onAudioReceivedLevel(HashMap<String, String> audioLevels) {}
}
