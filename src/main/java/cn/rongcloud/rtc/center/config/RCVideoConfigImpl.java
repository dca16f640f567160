/*
 * Holds the settings for one video stream: max and min bitrate, frame rate and resolution, built
 * through the nested Builder. The config's setters are private, so only Builder can change a
 * config. The builder records what the caller set, using -1 for an unset bitrate and null for an
 * unset fps or resolution. build copies the set values into a fresh config and fills any missing
 * bitrate from the chosen resolution, or from the default RESOLUTION_480_640 when no resolution
 * was chosen.
 */
package cn.rongcloud.rtc.center.config;

import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;

public class RCVideoConfigImpl implements RCRTCVideoStreamConfig {


    public static class Builder extends RCRTCVideoStreamConfig.Builder{

        /**
         * -1 marks an unset bitrate, so passing -1 to setMaxRate or setMinRate is the same as
         * never calling it.
         */
        private int maxRate = -1;
        private int minRate = -1;
        private RCRTCParamsType.RCRTCVideoFps videoFps;
        private RCRTCParamsType.RCRTCVideoResolution videoResolution;

        public Builder(){
        }

        @Override
        public RCRTCVideoStreamConfig build() {
            // A fresh config starts at Fps_15 and RESOLUTION_480_640, so an unset fps or
            // resolution keeps those defaults.
            RCVideoConfigImpl config = new RCVideoConfigImpl();
            if (maxRate != -1){
                config.setMaxRate(maxRate);
            }
            if (minRate != -1){
                config.setMinRate(minRate);
            }
            if (videoFps != null){
                config.setVideoFps(videoFps);
            }
            if (videoResolution != null){
                config.setVideoResolution(videoResolution);
                // Explicit rates win over the resolution's own. For example, setVideoResolution(R)
                // plus setMaxRate(800) gives maxRate 800 and minRate R.getMinBitRate().
                if (maxRate == -1){
                    config.setMaxRate(videoResolution.getMaxBitRate());
                }
                if (minRate == -1){
                    config.setMinRate(videoResolution.getMinBitRate());
                }
            } else {
                // 未指定分辨率时按默认分辨率取码率
                if (maxRate == -1){
                    // No resolution was set, so config.getVideoResolution() still returns the
                    // field default RESOLUTION_480_640.
                    config.setMaxRate(config.getVideoResolution().getMaxBitRate());
                }
                if (minRate == -1){
                    config.setMinRate(config.getVideoResolution().getMinBitRate());
                }
            }
            return config;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMaxRate(int maxRate){
            this.maxRate = maxRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setMinRate(int minRate){
            this.minRate = minRate;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps){
            this.videoFps = videoFps;
            return this;
        }

        @Override
        public RCRTCVideoStreamConfig.Builder setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution){
            this.videoResolution = videoResolution;
            return this;
        }
    }


    /**
     * build assigns both rates on every path, so these -1 starting values are always replaced for
     * a built config.
     */
    private int maxRate = -1;
    private int minRate = -1;
    private RCRTCParamsType.RCRTCVideoFps videoFps = RCRTCParamsType.RCRTCVideoFps.Fps_15;
    private RCRTCParamsType.RCRTCVideoResolution videoResolution = RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;

    @Override
    public int getMaxRate() {
        return maxRate;
    }

    @Override
    public int getMinRate() {
        return minRate;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    @Override
    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }

    private void setMaxRate(int maxRate) {
        this.maxRate = maxRate;
    }

    private void setMinRate(int minRate) {
        this.minRate = minRate;
    }

    private void setVideoFps(RCRTCParamsType.RCRTCVideoFps videoFps) {
        this.videoFps = videoFps;
    }

    private void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution videoResolution) {
        this.videoResolution = videoResolution;
    }

    /**
     * videoFps and videoResolution start non-null and build only overwrites them with non-null
     * values, so the getFps and getLabel calls here never meet null.
     */
    public String formatLogString()
    {
        return "{" +
                "maxRate=" + maxRate +
                ", minRate=" + minRate +
                ", videoFps=" + videoFps.getFps() +
                ", videoResolution=" + videoResolution.getLabel() +
                '}';
    }
}
