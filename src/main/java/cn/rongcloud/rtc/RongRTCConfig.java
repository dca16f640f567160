/*
 * Configures the deprecated RTC engine through a Builder whose setters write each value straight
 * into a local config adapter taken from CenterManager's center config, so a setting applies when
 * its setter runs rather than at build(). Two preset methods overwrite a group of audio values at
 * once, one for music and one that resets to defaults. The nested enums pair each constant with an
 * int code. Their parse methods map ints back to constants, each with its own fallback. The
 * deprecated video profile table can be searched by width, height and fps, or by label.
 */
package cn.rongcloud.rtc;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.config.IRongConfigLocalAdapter;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.Map;

/**
 * 引擎的配置项集合
 */
@Deprecated
public class RongRTCConfig {

    /**
     * Log tag for the FinLog warnings written when NSLevel.parseValue or
     * RongRTCVideoProfile.parseVideoProfile finds no match.
     */
    private static final String TAG = "RongRTCConfig";

    /**
     * 引擎配置器
     */
    public static class Builder {

        /**
         * The only state the Builder holds; every setter forwards to this adapter and returns the
         * Builder, so calls can be chained in any order, with the last write to a given value
         * winning.
         */
        private IRongConfigLocalAdapter localConfigAdapter;

        public Builder() {
            // The adapter is fetched once here, so CenterManager and its center config must
            // already be usable when a Builder is constructed.
            localConfigAdapter = CenterManager.getInstance().getCenterConfig().getLocalConfig();
        }

        /**
         * 设置只推送音频。默认推送音视频
         *
         * @param audioOnly 只推流音频
         */
        public Builder setAudioOnly(boolean audioOnly) {
            localConfigAdapter.setAudioOnly(audioOnly);
            return this;
        }

        /**
         * 开启是否开启视频小流
         *
         * @param enable true 推送小流,false 关闭小流
         */
        public Builder enableTinyStream(boolean enable) {
            localConfigAdapter.setEnableTinyStream(enable);
            return this;
        }

        /**
         * 设置相机的朝向
         *
         * @param orientation 0: Landscape left, SCREEN_ORIENTATION_LANDSCAPE
         *                    1:Portrait,        SCREEN_ORIENTATION_PORTRAIT
         *                    8:Landscape right, SCREEN_ORIENTATION_REVERSE_LANDSCAPE
         */
        public Builder setCameraDisplayOrientation(int orientation) {
            localConfigAdapter.setCameraDisplayOrientation(orientation);
            return this;
        }

        /**
         * 设置视频帧的朝向
         *
         * @param orientation 0:ROTATION_0,不旋转
         *                    1:ROTATION_90,顺时针旋转90度
         *                    2:ROTATION_180,顺时针旋转180度
         *                    3:ROTATION_270,顺时针旋转270度
         */
        public Builder setFrameOrientation(int orientation) {
            localConfigAdapter.setFrameOrientation(orientation);
            return this;
        }

        /**
         * 设置视频编辑配置，为空时不做修改
         */
        @Deprecated
        public Builder videoProfile(RongRTCVideoProfile profile) {
            // A null profile is ignored and the adapter keeps its current values. Only the raw
            // width, height and fps are written; the resolution and fps enums that setVideoProfile
            // updates are left as they were.
            if (profile != null) {
                localConfigAdapter.setVideoWidth(profile.videoWidth);
                localConfigAdapter.setVideoHeight(profile.videoHeight);
                localConfigAdapter.setVideoFPS(profile.videoFps);
            }
            return this;
        }

        /**
         * 设置新的分辨率
         *
         * @param profile 参考RongRTCVideoProfile里面的配置项
         */
        @Deprecated
        public Builder setVideoProfile(RongRTCVideoProfile profile) {
            // A null profile leaves the adapter untouched and still returns the Builder, so
            // chaining keeps working.
            if (profile == null) {
                return this;
            }
            // The profile's width and height are converted into the engine's resolution enum, and
            // its fps into the fps enum. For example, RONGRTC_VIDEO_PROFILE_720P_30f passes width
            // 720, height 1280 and fps 30.
            RCRTCParamsType.RCRTCVideoResolution resolution =
                    RCRTCParamsType.RCRTCVideoResolution.parseVideoResolution(profile.getVideoWidth(), profile.getVideoHeight());
            RCRTCParamsType.RCRTCVideoFps videoFps = RCRTCParamsType.RCRTCVideoFps.parseVideoFps(profile.getVideoFps());
            localConfigAdapter.setVideoResolution(resolution);
            localConfigAdapter.setVideoFps(videoFps);

            // The raw width, height and fps are also stored, so the adapter holds both forms of
            // the same profile.
            localConfigAdapter.setVideoFPS(profile.videoFps);
            localConfigAdapter.setVideoHeight(profile.videoHeight);
            localConfigAdapter.setVideoWidth(profile.videoWidth);
            return this;
        }

        @Deprecated
        public RongRTCConfig build() {
            // The returned RongRTCConfig has no fields apart from the static TAG, so it carries
            // none of the settings; they already live in the adapter.
            return new RongRTCConfig();
        }

        /**
         * Overwrites a fixed set of audio parameters in one step. Any earlier setter calls on the
         * same values, such as a custom bitrate or noise-suppression level, are replaced.
         */
        private void initMusicMode() {
            localConfigAdapter.setAudioBitrate(256);
            localConfigAdapter.setAGCCompression(9);
            localConfigAdapter.setAGCTargetdbov(-3);
            localConfigAdapter.enableHighPass(true);
            localConfigAdapter.setNoiseSuppression(NSMode.NS_MODE0);
            localConfigAdapter.setNoiseSuppressionLevel(NSLevel.NS_LOW);
            localConfigAdapter.setEchoCancel(AECMode.AEC_MODE0);
            // Per the setAudioSource docs, source 0 is MicInput rather than VoiceCommunication
            // (6).
            localConfigAdapter.setAudioSource(0);
            localConfigAdapter.setEchoFilter(false);
            localConfigAdapter.enablePreAmplifier(true);
            localConfigAdapter.setPreAmplifierLevel(1F);
            localConfigAdapter.enableAGCControl(false);

            // The scenario is written after all the individual parameters, so the adapter ends in
            // MUSIC with the values above.
            localConfigAdapter.setAudioEFCTMode(AudioScenario.MUSIC);
        }

        private void initDefaultMode() {
            // The reset comes before the scenario write, so the last value written is DEFAULT
            // whatever the reset restores.
            localConfigAdapter.resetDefaultAudioValue();
            localConfigAdapter.setAudioEFCTMode(AudioScenario.DEFAULT);
        }

        /**
         * 设置RTC引擎为音乐模式，方法会将引擎中参数设置为高质量参数
         */
        public void buildMusicMode() {
            // Returns void rather than the Builder, so a chain must end with this call; it
            // overwrites audio values set earlier in the chain.
            initMusicMode();
        }

        /**
         * 设置音频场景为默认模式
         */
        public void buildDefaultMode() {
            initDefaultMode();
        }

        /**
         * 开启/关闭立体声
         */
        public Builder enableStereo(boolean enableStereo) {
            localConfigAdapter.enableStereo(enableStereo);
            return this;
        }

        /**
         * 设置音频采样率 44100/8000
         */
        public Builder setAudioSampleRate(int audioSampleRate) {
            localConfigAdapter.setAudioSampleRate(audioSampleRate);
            return this;
        }

        /**
         * 设置音频模式
         *
         * @param efctMode default_mode/music_mode
         */
        public Builder setAudioEFCTMode(AudioScenario efctMode) {
            localConfigAdapter.setAudioEFCTMode(efctMode);
            return this;
        }

        /**
         * 设置音频比特率
         */
        public Builder setAudioBitrate(int audioBitrate) {
            localConfigAdapter.setAudioBitrate(audioBitrate);
            return this;
        }

        /**
         * 设置信号处理模块的噪声抑制工作模式
         */
        public Builder setNoiseSuppression(NSMode ns) {
            localConfigAdapter.setNoiseSuppression(ns);
            return this;
        }

        /**
         * 设置噪声抑制的模式
         */
        public Builder setNoiseSuppressionLevel(NSLevel level) {
            localConfigAdapter.setNoiseSuppressionLevel(level);
            return this;
        }

        /**
         * 设置aec的模式
         */
        public Builder setEchoCancel(AECMode aec) {
            localConfigAdapter.setEchoCancel(aec);
            return this;
        }

        /**
         * 开启关闭回声抵消
         */
        public Builder enableEchoFilter(boolean echo) {
            localConfigAdapter.setEchoFilter(echo);
            return this;
        }

        /**
         * 开启关闭自动增益控制/压缩
         */
        public Builder enableAGCControl(boolean enable) {
            localConfigAdapter.enableAGCControl(enable);
            return this;
        }

        /**
         * 开启关闭自动情况AGC限制，该设置不再生效
         */
        public Builder enableAGCLimiter(boolean enable) {
            // The argument is ignored and nothing is written; the method only returns the Builder
            // so existing chains still compile.
            return this;
        }

        /**
         * 开启关闭前置增益
         */
        public Builder enablePreAmplifier(boolean enable) {
            localConfigAdapter.enablePreAmplifier(enable);
            return this;
        }

        /**
         * 设置前置增益级别
         *
         * @param preAmplifierLevel 线性增益
         */
        public Builder setPreAmplifierLevel(float preAmplifierLevel) {
            localConfigAdapter.setPreAmplifierLevel(preAmplifierLevel);
            return this;
        }

        /**
         * 开启关闭硬解HighProfile硬编
         */
        public Builder enableHardWareEncodeHighProfile(boolean enable) {
            localConfigAdapter.enableHardWareEncodeHighProfile(enable);
            return this;
        }

        /**
         * 开启硬编
         *
         * @param enable true 硬编,false 软编
         */
        public Builder enableHardWareEncode(boolean enable) {
            localConfigAdapter.enableHardWareEncode(enable);
            return this;
        }

        /**
         * 开启硬解
         *
         * @param enable true 硬解, false 软解
         */
        public Builder enableHardWareDecode(boolean enable) {
            localConfigAdapter.enableHardWareDecode(enable);
            return this;
        }

        /**
         * 设置硬编的原始颜色参数
         *
         * @param EncodeColor COLOR_FORMAT_YUV420_SEMI_PLANAR 21
         *                    COLOR_FORMAT_YUV420_PLANAR 19
         *                    COLOR_FORMAT_YUV420_PACKED_SEMI_PLANAR 39
         *                    COLOR_FORMAT_YUV420_PACKED_PLANAR 20
         */
        public Builder setHardWareEncodeColor(int EncodeColor) {
            localConfigAdapter.setHardWareEncodeColor(EncodeColor);
            return this;
        }

        /**
         * 设置硬编的原始帧率
         */
        public Builder setHardWareEncodeFrameRate(int frameRate) {
            localConfigAdapter.setHardWareEncoderFrameRate(frameRate);
            return this;
        }

        /**
         * 设置硬编的关键帧间隔
         */
        public Builder setHardWareEncodeKeyFrameInterval(int interval) {
            localConfigAdapter.setHardWareEncoderKeyFrameInterval(interval);
            return this;
        }

        /**
         * 开启视频纹理
         */
        public Builder enableVideoTexture(boolean videoTextureEnable) {
            localConfigAdapter.enableVideoTextureEnable(videoTextureEnable);
            return this;
        }

        /**
         * 设置硬解的原始颜色参数
         *
         * @param decodeColor COLOR_FORMAT_YUV420_SEMI_PLANAR 21
         *                    COLOR_FORMAT_YUV420_PLANAR 19
         *                    COLOR_FORMAT_YUV420_PACKED_SEMI_PLANAR 39
         *                    COLOR_FORMAT_YUV420_PACKED_PLANAR 20
         */
        public Builder setHardWareDecodeColor(int decodeColor) {
            localConfigAdapter.setHardWareDecodeColor(decodeColor);
            return this;
        }

        /**
         * 配置音频数据来源
         *
         * @param audioSource 0 - MicInput
         *                    6 - VoiceCommunication
         */
        public Builder setAudioSource(int audioSource) {
            localConfigAdapter.setAudioSource(audioSource);
            return this;
        }

        /**
         * 设置自定义CameraV1设置
         *
         * @param parameters 回调CameraV1可自定义的简单参数
         */
        public Builder setCustomizedCameraParameter(Map<String, String> parameters) {
            // The map reference is handed to the adapter unchanged; the Builder makes no copy of
            // its own.
            localConfigAdapter.setCustomizedCameraParameter(parameters);
            return this;
        }

        /**
         * 设置编码码率模式
         */
        public Builder setHardWareEncodeBitrateMode(VideoBitrateMode type) {
            localConfigAdapter.setEncodeBitRateMode(type);
            return this;
        }

        /**
         * 设置AGC目标对数水平
         */
        public Builder setAGCTargetdbov(int targetdbov) {
            localConfigAdapter.setAGCTargetdbov(targetdbov);
            return this;
        }

        /**
         * 设置AGC压缩增益dB数
         */
        public Builder setAGCCompression(int compression) {
            localConfigAdapter.setAGCCompression(compression);
            return this;
        }

        /**
         * 设置HighPassFilter
         */
        public Builder enableHighPassFilter(boolean enable) {
            localConfigAdapter.enableHighPass(enable);
            return this;
        }

        /**
         * 设置视频帧率
         */
        @Deprecated
        public Builder setVideoFPS(int fps) {
            localConfigAdapter.setVideoFPS(fps);
            return this;
        }

        /**
         * 是否设置内部重连
         */
        public Builder enableAutoReconnect(boolean enable) {
            // The change is reported through ReportUtil before it is applied, so the report is
            // logged even if the adapter call later throws.
            ReportUtil.appOperate(ReportUtil.TAG.setReconnectEnable, "enable", enable);
            localConfigAdapter.enableAutoReconnect(enable);
            return this;
        }

        /**
         * 是否使用自签名证书
         */
        public Builder enableHttpsSelfCertificate(boolean enable) {
            localConfigAdapter.enableHttpsSelfCertificate(enable);
            return this;
        }

        /**
         * 是否使用麦克风
         */
        public Builder enableMicrophone(boolean enable) {
            localConfigAdapter.enableMicrophone(enable);
            return this;
        }

    }

    /**
     * 房间类型
     */
    public enum RoomType {
        /**
         * The int codes are exposed through getRoomType(): NORMAL is 0 and LIVE is 1.
         */
        NORMAL(0), LIVE(1);

        private int roomType;

        RoomType(int roomType) {
            this.roomType = roomType;
        }

        public int getRoomType() {
            return roomType;
        }
    }

    /**
     * 音频场景
     */
    public enum AudioScenario {
        DEFAULT(0), MUSIC(1);

        private int value;

        AudioScenario(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * This int overload sits alongside the enum's built-in valueOf(String). It scans the
         * constants for a matching code: 1 gives MUSIC.
         */
        public static AudioScenario valueOf(int value) {
            for (AudioScenario type : AudioScenario.values()) {
                if (type.value == value) {
                    return type;
                }
            }
            // Any code without a constant, such as 2 or -1, gives null, so callers must check for
            // null before use.
            return null;
        }
    }

    /**
     * 引擎中音频软件模块的回声消除的模式 aec模式可以结合回声消除开关选择使用
     */
    public enum AECMode {
        AEC_MODE0(0), AEC_MODE1(1), AEC_MODE2(2); //回声抵消工作模式

        private int value;

        AECMode(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0, 1 and 2 to the matching mode; for example, parseValue(2) returns AEC_MODE2.
         */
        public static AECMode parseValue(int value) {
            AECMode mode;

            switch (value) {
                case 0:
                    mode = AEC_MODE0;
                    break;
                case 1:
                    mode = AEC_MODE1;
                    break;
                case 2:
                    mode = AEC_MODE2;
                    break;
                // Any other value, such as 5 or -1, falls back to AEC_MODE0 without logging.
                default:
                    mode = AEC_MODE0;
            }
            return mode;
        }

    }

    /**
     * 引擎中视频编码的码率模式
     */
    public enum VideoBitrateMode {
        CQ(0),
        VBR(1),
        CBR(2);

        private int value;

        VideoBitrateMode(int val) {
            this.value = val;
        }

        /**
         * This int overload sits alongside the enum's built-in valueOf(String). Only 0 and 1 are
         * matched explicitly.
         */
        public static VideoBitrateMode valueOf(int value) {
            // The starting value is also the fallback: valueOf(2) gives CBR, and so does an
            // unknown code such as 7, because the default branch leaves it unchanged.
            VideoBitrateMode type = CBR;

            switch (value) {
                case 0:
                    type = CQ;
                    break;
                case 1:
                    type = VBR;
                    break;
                default:
            }
            return type;
        }

        public int getValue() {
            return value;
        }

    }

    /**
     * 引擎中音频软件模块的降噪模式
     */
    public enum NSMode {
        NS_MODE0(0), NS_MODE1(1), NS_MODE2(2), NS_MODE3(3);

        private int value;

        NSMode(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to 3 onto the matching mode; parseValue(3) returns NS_MODE3.
         */
        public static NSMode parseValue(int value) {
            NSMode mode;
            switch (value) {
                case 0:
                    mode = NS_MODE0;
                    break;
                case 1:
                    mode = NS_MODE1;
                    break;
                case 2:
                    mode = NS_MODE2;
                    break;
                case 3:
                    mode = NS_MODE3;
                    break;
                default:
                    // Out-of-range values, such as 4 or -1, fall back to NS_MODE0 without a
                    // warning, unlike NSLevel.parseValue.
                    mode = NS_MODE0;
            }
            return mode;
        }

    }

    /**
     * 引擎中降噪模式,对应webrtc ns_level 配置
     */
    public enum NSLevel {
        NS_LOW(0),
        NS_MODERATE(1),
        NS_HIGH(2),
        NS_VERYHIGH(3);

        private int value;

        NSLevel(int val) {
            this.value = val;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps 0 to 3 onto the matching level; parseValue(2) returns NS_HIGH.
         */
        public static NSLevel parseValue(int value) {
            NSLevel level;
            switch (value) {
                case 0:
                    level = NS_LOW;
                    break;
                case 1:
                    level = NS_MODERATE;
                    break;
                case 2:
                    level = NS_HIGH;
                    break;
                case 3:
                    level = NS_VERYHIGH;
                    break;
                default:
                    // Out-of-range input falls back to NS_MODERATE, not the lowest level, and logs
                    // a warning. For example, parseValue(4) returns NS_MODERATE.
                    level = NS_MODERATE;
                    FinLog.w(TAG, "RongRTCNSLEVEL parse value overflow");
            }
            return level;
        }

    }

    /**
     * 输出视频配置，包含常见的视频分辨率
     */
    @Deprecated
    public enum RongRTCVideoProfile {
        /**
         * Returned by parseVideoProfile when no entry matches; it holds 0 for width, height and
         * fps.
         */
        RONGRTC_VIDEO_PROFILE_INVALID(0, 0, 0, ""),
        /**
         * The constructor arguments are width, height, fps and label, in that order. The first
         * number is the smaller side, so RONGRTC_VIDEO_PROFILE_720P_30f has width 720 and height
         * 1280.
         */
        RONGRTC_VIDEO_PROFILE_144P_15f_2(144, 176, 15, "VD_144x176_15f"),
        RONGRTC_VIDEO_PROFILE_144P_24f_2(144, 176, 24, "VD_144x176_24f"),
        RONGRTC_VIDEO_PROFILE_144P_30f_2(144, 176, 30, "VD_144x176_30f"),
        RONGRTC_VIDEO_PROFILE_144P_15f(144, 256, 15, "VD_144x256_15f"),
        RONGRTC_VIDEO_PROFILE_144P_24f(144, 256, 24, "VD_144x256_24f"),
        RONGRTC_VIDEO_PROFILE_144P_30f(144, 256, 30, "VD_144x256_30f"),
        RONGRTC_VIDEO_PROFILE_240P_15f_1(240, 240, 15, "VD_240x240_15f"),
        RONGRTC_VIDEO_PROFILE_240P_24f_1(240, 240, 24, "VD_240x240_24f"),
        RONGRTC_VIDEO_PROFILE_240P_30f_1(240, 240, 30, "VD_240x240_30f"),
        RONGRTC_VIDEO_PROFILE_240P_15f(240, 320, 15, "VD_240x320_15f"),
        RONGRTC_VIDEO_PROFILE_240P_24f(240, 320, 24, "VD_240x320_24f"),
        RONGRTC_VIDEO_PROFILE_240P_30f(240, 320, 30, "VD_240x320_30f"),
        RONGRTC_VIDEO_PROFILE_360P_15f_1(368, 480, 15, "VD_360x480_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_1(368, 480, 24, "VD_360x480_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_1(368, 480, 30, "VD_360x480_30f"),
        RONGRTC_VIDEO_PROFILE_360P_15f_3(360, 640, 15, "VD_360x640_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_3(360, 640, 24, "VD_360x640_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_3(360, 640, 30, "VD_360x640_30f"),
        RONGRTC_VIDEO_PROFILE_360P_15f_2(368, 640, 15, "VD_368x640_15f"),
        RONGRTC_VIDEO_PROFILE_360P_24f_2(368, 640, 24, "VD_368x640_24f"),
        RONGRTC_VIDEO_PROFILE_360P_30f_2(368, 640, 30, "VD_368x640_30f"),
        RONGRTC_VIDEO_PROFILE_480P_15f_1(480, 640, 15, "VD_480x640_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_1(480, 640, 24, "VD_480x640_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_1(480, 640, 30, "VD_480x640_30f"),
        RONGRTC_VIDEO_PROFILE_480P_15f_2(480, 720, 15, "VD_480x720_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_2(480, 720, 24, "VD_480x720_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_2(480, 720, 30, "VD_480x720_30f"),
        RONGRTC_VIDEO_PROFILE_480P_15f_3(480, 854, 15, "VD_480x854_15f"),
        RONGRTC_VIDEO_PROFILE_480P_24f_3(480, 854, 24, "VD_480x854_24f"),
        RONGRTC_VIDEO_PROFILE_480P_30f_3(480, 854, 30, "VD_480x854_30f"),
        RONGRTC_VIDEO_PROFILE_720P_15f(720, 1280, 15, "VD_720x1280_15f"),
        RONGRTC_VIDEO_PROFILE_720P_24f(720, 1280, 24, "VD_720x1280_24f"),
        RONGRTC_VIDEO_PROFILE_720P_30f(720, 1280, 30, "VD_720x1280_30f"),
        RONGRTC_VIDEO_PROFILE_1080P_15f(1088, 1920, 15, "VD_1080x1920_15f"),
        RONGRTC_VIDEO_PROFILE_1080P_24f(1088, 1920, 24, "VD_1080x1920_24f"),
        RONGRTC_VIDEO_PROFILE_1080P_30f(1088, 1920, 30, "VD_1080x1920_30f");

        private int videoWidth;
        private int videoHeight;
        private int videoFps;
        private String label;
        /**
         * The fields are set only here and have no setters, so each constant's numbers and label
         * stay as declared.
         */
        RongRTCVideoProfile(int width, int height, int fps, String label) {
            this.videoWidth = width;
            this.videoHeight = height;
            this.videoFps = fps;
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        public int getVideoHeight() {
            return videoHeight;
        }

        public int getVideoFps() {
            return videoFps;
        }

        public int getVideoWidth() {
            return videoWidth;
        }

        /**
         * 解析视频分辨率
         *
         * @param width 指定分辨率宽
         * @param height 指定分辨率高
         * @param fps 指定帧率
         * @return 存在匹配的分辨率返回相应的对象，否则返回RONGRTC_VIDEO_PROFILE_INVALID
         */
        public static RongRTCVideoProfile parseVideoProfile(int width, int height, int fps) {
            // Constants are checked in declaration order, and all three values must match exactly.
            // For example, (368, 640, 24) returns RONGRTC_VIDEO_PROFILE_360P_24f_2, while (368,
            // 480, 15) returns RONGRTC_VIDEO_PROFILE_360P_15f_1. The match uses the numbers alone,
            // never the label.
            for (RongRTCVideoProfile profile : RongRTCVideoProfile.values()) {
                if (profile.videoHeight == height && profile.videoWidth == width && profile.videoFps == fps) {
                    return profile;
                }
            }
            // A miss is logged with all three inputs; with no near-match search, (720, 1280, 25)
            // ends here.
            FinLog.w(TAG, "parse video failed for width:" + width + " height:" + height + " fps:" + fps);
            return RONGRTC_VIDEO_PROFILE_INVALID;
        }

        /**
         * Looks up a profile by its exact label. Unlike parseVideoProfile, it returns null on a
         * miss, not the INVALID constant.
         */
        public static RongRTCVideoProfile getRongRTCVideoProfile(String pf) {

            for (RongRTCVideoProfile value : RongRTCVideoProfile.values()) {
                // The call is made on the constant's label, so a null argument makes every
                // comparison false and the method returns null instead of throwing.
                if (value.label.equals(pf)) {
                    return value;
                }
            }

            // Callers must handle null for any unmatched or differently cased label, such as
            // "vd_720x1280_30f".
            return null;

        }
    }

    /**
     * 视频编码类型，支持VP8/H264
     */
    public enum RongRTCVideoCodecs {
        /** vp8 */
        VP8(0),
        /** H264 */
        H264(1);

        private int val;

        RongRTCVideoCodecs(int val) {
            this.val = val;
        }

        /**
         * Returns the numeric code: 0 for VP8 and 1 for H264.
         */
        public int getVideoCodec() {
            return this.val;
        }
    }

}
