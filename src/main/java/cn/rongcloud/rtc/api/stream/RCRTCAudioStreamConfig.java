/*
 * Describes an audio stream configuration built through the nested abstract Builder: create()
 * supplies the implementation from RCAudioStreamConfigImpl, each setter returns a Builder so calls
 * can be chained, and one of the build methods closes the chain.
 */
package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;

/**
 * The interface itself declares no methods, so a configuration is obtained through Builder.
 */
public interface RCRTCAudioStreamConfig {

    /**
     * 音频流配置
     */
    abstract class Builder {
        /**
         * 创建音频流配置
         */
        public static Builder create() {
            // Each call returns a new builder, so settings made on one builder never reach
            // another.
            return new RCAudioStreamConfigImpl.RCBuilderImpl();
        }

        public abstract Builder setPreAmplifierLevel(float decibel);

        public abstract Builder enablePreAmplifier(boolean enable);

        public abstract Builder enableHighPassFilter(boolean enable);

        public abstract Builder setNoiseSuppression(RCRTCParamsType.NSMode mode);

        public abstract Builder setNoiseSuppressionLevel(RCRTCParamsType.NSLevel level);

        public abstract Builder enableAGCControl(boolean enable);

        public abstract Builder setAGCCompression(int compression);

        public abstract Builder setAGCTargetdbov(int targetDbov);

        public abstract Builder enableAGCLimiter(boolean enable);

        /**
         * Echo cancellation takes a mode from RCRTCParamsType, unlike the boolean enable switches
         * above.
         */
        public abstract Builder setEchoCancel(RCRTCParamsType.AECMode mode);

        public abstract Builder enableEchoFilter(boolean enable);

        /**
         * 构建音频配置
         */
        public abstract RCRTCAudioStreamConfig build();

        /**
         * 默认模式
         */
        public abstract RCRTCAudioStreamConfig buildDefaultMode();

        /**
         * 音乐教室模式
         */
        public abstract RCRTCAudioStreamConfig buildMusicClassRoomMode();

        /**
         * 音乐聊天室模式
         */
        public abstract RCRTCAudioStreamConfig buildMusicChatRoomMode();
    }
}
