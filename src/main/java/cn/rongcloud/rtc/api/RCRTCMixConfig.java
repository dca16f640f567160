package cn.rongcloud.rtc.api;

import java.util.List;

/**
 * Live mix configuration. It is serialized with Gson and its JSON is what the media server
 * receives at /server/mcu/config, e.g.
 * {"mediaConfig":{"audioConfig":{"bitrate":64},"cdn":[{"url":"rtmp://..."}]}}. Unset parts are
 * left out of the JSON.
 */
public class RCRTCMixConfig {
    /**
     * Null until set. Gson leaves null fields out, so a config from the no-argument constructor
     * sends no mediaConfig.
     */
    private MediaConfig mediaConfig;

    public RCRTCMixConfig() {
    }

    /**
     * A config that carries only the CDN push URLs (the full current list).
     */
    public RCRTCMixConfig(List<MediaConfig.CDNPushUrl> cdnPushUrls) {
        // audioConfig stays null here, so only "cdn" appears under mediaConfig.
        this.mediaConfig = new MediaConfig();
        // The list is stored as given, not copied. Changes made to it before serialization show up
        // in the JSON.
        this.mediaConfig.cdn = cdnPushUrls;
    }

    public void setMediaConfig(MediaConfig mediaConfig) {
        this.mediaConfig = mediaConfig;
    }

    /**
     * Media part of the mix: audio settings and CDN push URLs.
     */
    public static class MediaConfig {
        private AudioConfig audioConfig;
        private List<CDNPushUrl> cdn;

        public MediaConfig() {
        }

        public void setAudioConfig(AudioConfig audioConfig) {
            this.audioConfig = audioConfig;
        }

        /**
         * Audio of the mixed stream.
         */
        public static class AudioConfig {
            /**
             * A primitive is always written. An AudioConfig without setBitrate sends "bitrate":0.
             */
            private int bitrate;

            public AudioConfig() {
            }

            /**
             * Bitrate of the mixed audio, in kbps.
             */
            public void setBitrate(int bitrate) {
                this.bitrate = bitrate;
            }
        }

        /**
         * One CDN address the mixed stream is pushed to.
         */
        public static class CDNPushUrl {
            private String url;

            public CDNPushUrl(String url) {
                this.url = url;
            }
        }
    }
}
