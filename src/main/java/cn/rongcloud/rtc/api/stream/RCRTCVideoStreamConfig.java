package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCVideoConfigImpl;

/**
 * Bitrate range, frame rate and resolution of a video stream. Instances come from a builder made
 * by Builder.create().
 */
public interface RCRTCVideoStreamConfig {

    /**
     * 最大码率
     */
    int getMaxRate();

    /**
     * 最小码率
     */
    int getMinRate();

    RCRTCParamsType.RCRTCVideoFps getVideoFps();

    RCRTCParamsType.RCRTCVideoResolution getVideoResolution();

    /**
     * 视频流配置
     */
    abstract class Builder {
        /**
         * 创建视频流配置
         */
        public static Builder create() {
            // Each call returns a new builder.
            return new RCVideoConfigImpl.Builder();
        }

        /**
         * Unset rates come from the resolution.
         */
        public abstract Builder setMaxRate(int maxRate);

        public abstract Builder setMinRate(int minRate);

        public abstract Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps);

        public abstract Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution);

        /**
         * 构建视频配置
         */
        public abstract RCRTCVideoStreamConfig build();
    }
}
