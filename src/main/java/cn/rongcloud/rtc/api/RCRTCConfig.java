package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;

import java.util.Map;

/**
 * Engine configuration, built only through Builder. Every setter returns the builder so calls can
 * be chained, and nothing applies until build() is called.
 */
public interface RCRTCConfig {

    /**
     * 采用 Builder 模式构建 RCConfig
     */
    abstract class Builder {

        /**
         * 创建 Builder 对象
         */
        public static Builder create() {
            // Returns a new RCRTCConfigImpl.BuilderImpl on each call. Settings made on one builder
            // never leak into another.
            return new RCRTCConfigImpl.BuilderImpl();
        }

        /**
         * 设置状态上报时间间隔
         *
         * @param interval 时间间隔
         */
        public abstract Builder setStatusReportInterval(int interval);

        /**
         * 是否启用麦克风
         *
         * @param enabled 启用标记
         */
        public abstract Builder enableMicrophone(boolean enabled);

        /**
         * 设置音频配置
         *
         * @param audioSampleRate 采样率
         */
        public abstract Builder setAudioSampleRate(int audioSampleRate);

        /**
         * 设置音频采集来源
         *
         * @see android.media.MediaRecorder.AudioSource
         */
        public abstract Builder setAudioSource(int audioSource);

        /**
         * 设置音频码率
         */
        @Deprecated
        public abstract Builder setAudioBitrate(int audioBitrate);

        /**
         * 启用立体声
         *
         * @param enabledStereo 是否使用立体声
         */
        public abstract Builder enableStereo(boolean enabledStereo);

        /**
         * 设置硬件编码方式为高性能模式
         *
         * @param enableHardwareEncoderHighProfile 是否启用
         */
        public abstract Builder enableHardwareEncoderHighProfile(boolean enableHardwareEncoderHighProfile);

        /**
         * 是否启用硬件编码
         *
         * @param enableHardwareEncoder 是否
         */
        public abstract Builder enableHardwareEncoder(boolean enableHardwareEncoder);

        /**
         * 是否启用硬件解码
         *
         * @param enableHardwareDecoder 是否
         */
        public abstract Builder enableHardwareDecoder(boolean enableHardwareDecoder);

        /**
         * 是否启用流上视频数据加密
         *
         * @param enableVideoEncryption 是否
         */
        public abstract Builder enableVideoEncryption(boolean enableVideoEncryption);

        /**
         * 是否启用流上音频数据加密
         *
         * @param enableAudioEncryption 是否
         */
        public abstract Builder enableAudioEncryption(boolean enableAudioEncryption);

        /**
         * 是否使用低延时录音
         * 根据系统版本选择：OpenSL ES 或者 AudioRecord 录音
         *
         * @param enabled 是否
         */
        public abstract Builder enableLowLatencyRecording(boolean enabled);

        /**
         * 是否启用 SRTP
         *
         * @param enabled 是否
         */
        public abstract Builder enableSRTP(boolean enabled);

        /**
         * 是否启用硬编纹理数据收集模式
         *
         * @param enableEncoderTexture 是否
         */
        public abstract Builder enableEncoderTexture(boolean enableEncoderTexture);

        /**
         * 设置硬件编码帧率
         */
        public abstract Builder setHardwareEncoderFrameRate(int fps);

        /**
         * 设置硬件编码码率模式
         *
         * @see RCRTCParamsType.VideoBitrateMode
         */
        public abstract Builder setHardwareEncoderBitrateMode(RCRTCParamsType.VideoBitrateMode bitrateMode);

        /**
         * 设置硬件编码颜色范围
         *
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitRGBA8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitABGR6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitRGBA1010102
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB2101010
         */
        public abstract Builder setHardwareEncoderColor(int color);

        /**
         * 设置硬件解码颜色范围
         *
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitRGBA8888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitABGR6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitARGB1888
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitBGR6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB6666
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitRGBA1010102
         * @see MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB2101010
         */
        public abstract Builder setHardwareDecoderColor(int color);

        /**
         * 设置音频编解码类型
         *
         * @see RCRTCParamsType.AudioCodecType
         */
        public abstract Builder setAudioCodecType(RCRTCParamsType.AudioCodecType audioCodecType);

        /**
         * 是否开启断线重连
         *
         * @param enabled 是否开启
         */
        public abstract Builder enableAutoReconnect(boolean enabled);

        /**
         * 设置摄像头自定义参数
         *
         * @param cameraParameter Key-Value 设置参数
         */
        public abstract Builder setCustomizedCameraParameter(Map<String, String> cameraParameter);

        /**
         * 构建
         */
        public abstract RCRTCConfig build();
    }
}
