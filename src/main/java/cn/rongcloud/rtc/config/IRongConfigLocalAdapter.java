/*
 * Adds setters for settings that RongCenterConfig keeps as its own plain fields: audio-only mode,
 * codec, tiny stream, orientations, resolution and fps enums, camera parameters, reconnect, audio
 * scenario, certificate and microphone flags. It also adds the full and audio-only reset calls.
 */
package cn.rongcloud.rtc.config;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.Map;

public interface IRongConfigLocalAdapter extends IRongConfigAdapter{

    void setAudioOnly(boolean audioOnly);

    void setVideoCodecs(RongRTCConfig.RongRTCVideoCodecs codecs);

    void setEnableTinyStream(boolean enableStream);

    void setCameraDisplayOrientation(int degrees);

    void setFrameOrientation(int degrees);

    void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution resolution);

    void setVideoFps(RCRTCParamsType.RCRTCVideoFps fps);

    void setCustomizedCameraParameter(Map<String, String> parameters);

    void enableAutoReconnect(boolean enableReconnect);

    void setAudioEFCTMode(RongRTCConfig.AudioScenario audioScenario);

    void resetDefaultValue();

    void resetDefaultAudioValue();

    void enableHttpsSelfCertificate(boolean enable);

    void enableMicrophone(boolean enable);
}
