package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;

/**
 * 麦克风输出流
 */
public interface RCRTCMicOutputStream extends RCRTCAudioOutputStream {

    /**
     * 获取麦克风是否禁用
     */
    boolean isMicrophoneDisable();

    /**
     * 设置麦克风状态
     */
    void setMicrophoneDisable(boolean disable);

    /**
     * 设置音频流配置
     * <p>推荐使用 {@link #setAudioQuality(RCRTCParamsType.AudioQuality, RCRTCParamsType.AudioScenario)}
     */
    @Deprecated
    void setAudioConfig(RCRTCAudioStreamConfig audioConfig);

    /**
     * 设置采集音量
     *
     * @param volume 音量
     */
    void adjustRecordingVolume(int volume);

    /**
     * 获取采集音量
     */
    int getRecordingVolume();

    /**
     * 开启/关闭耳返功能
     */
    void enableEarMonitoring(boolean enable);

    /**
     * 切换音频场景
     * <p>推荐使用 {@link #setAudioQuality(RCRTCParamsType.AudioQuality, RCRTCParamsType.AudioScenario)}
     */
    @Deprecated
    void changeAudioScenario(RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack callBack);

    /**
     * 设置音频质量和场景
     */
    void setAudioQuality(RCRTCParamsType.AudioQuality audioQuality, RCRTCParamsType.AudioScenario
            audioScenario);

    /**
     * 获取当前音频质量
     */
    RCRTCParamsType.AudioQuality getAudioQuality();

    /**
     * 获取当前场景
     */
    RCRTCParamsType.AudioScenario getAudioScenario();

}
