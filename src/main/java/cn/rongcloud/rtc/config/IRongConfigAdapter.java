/*
 * Declares setters for bitrate limits, video size and frame rate, audio processing and hardware
 * codec settings. RongCenterConfig returns this type from getServerConfig, and its nested
 * RongLocalConfigAdapter implements it through the local sub-interface, where most setters hand
 * the value to setLocalValue on a field of the shared config.
 */
package cn.rongcloud.rtc.config;

import cn.rongcloud.rtc.RongRTCConfig;

public interface IRongConfigAdapter {

    void setMinRate(int kbpsRate);

    void setMaxRate(int kbpsRate);

    void setVideoWidth(int videoWidth);

    void setVideoHeight(int videoHeight);

    /**
     * The local implementation does not keep this number as an int; it maps it to an RCRTCVideoFps
     * with parseVideoFps and replaces the config's fps enum.
     */
    void setVideoFPS(int fps);

    void setAudioSampleRate(int sampleRate);

    void setAudioBitrate(int audioBitrate);

    void enableAGCControl(boolean enable);

    void setAGCTargetdbov(int agcTargetdbov);

    void setAGCCompression(int compression);

    void enableHighPass(boolean enable);

    void enablePreAmplifier(boolean enable);

    void setPreAmplifierLevel(float level);

    void setEchoCancel(RongRTCConfig.AECMode aecMode);

    void setEchoFilter(boolean enable);

    void setNoiseSuppression(RongRTCConfig.NSMode nsMode);

    void setNoiseSuppressionLevel(RongRTCConfig.NSLevel nsLevel);

    void enableStereo(boolean enable);

    void enableVideoTextureEnable(boolean enable);

    void enableHardWareEncodeHighProfile(boolean enable);

    void enableHardWareEncode(boolean enable);

    void enableHardWareDecode(boolean enable);

    void setHardWareEncodeColor(int color);

    void setHardWareDecodeColor(int color);

    void setHardWareEncoderFrameRate(int rate);

    void setHardWareEncoderKeyFrameInterval(int interval);

    void setEncodeBitRateMode(RongRTCConfig.VideoBitrateMode mode);

    void enableUseAudioRecoder(boolean enable);

    void setAudioSource(int audioSource);
}
