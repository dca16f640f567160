/*
 * Holds the audio processing settings for a stream: bitrate, automatic gain control, noise
 * suppression, echo cancellation, pre-amplifier and scenario. Each setting is wrapped in an
 * RCConfigField that can carry a locally set value and a server-supplied value. The nested builder
 * writes the caller's choices as local values. One of three build paths then fills every field the
 * caller left unset from a preset and returns the builder's single config instance. Getters read
 * each field's getValue(), updateServerConfig pushes values from RCServerConfig into most fields,
 * and two string methods render the current values.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.config.RCConfigField;
import cn.rongcloud.rtc.center.config.RCServerConfig;

public class RCAudioStreamConfigImpl implements RCRTCAudioStreamConfig {
    /**
     * These starting values match the default preset except for noise suppression: the
     * initializers use NS_MODE0 and NS_MODERATE, while initDefaultMode sets NS_MODE2 and NS_HIGH
     * on fields that are still unset.
     */
    private RCConfigField<Integer> audioBitrate = RCConfigField.create(32);
    private RCConfigField<Integer> agcCompression = RCConfigField.create(9);
    private RCConfigField<Float> AGCTargetdbov = RCConfigField.create(-3f);
    private RCConfigField<Boolean> isHighPassFilters = RCConfigField.create(true);
    private RCConfigField<RCRTCParamsType.NSMode> noiseSuppression = RCConfigField.create(RCRTCParamsType.NSMode.NS_MODE0);
    private RCConfigField<RCRTCParamsType.NSLevel> noiseSuppressionLevel = RCConfigField.create(RCRTCParamsType.NSLevel.NS_MODERATE);
    private RCConfigField<RCRTCParamsType.AECMode> echoCancel = RCConfigField.create(RCRTCParamsType.AECMode.AEC_MODE2);
    private RCConfigField<Boolean> isEchoFilter = RCConfigField.create(false);
    private RCConfigField<Boolean> isPreAmplifier = RCConfigField.create(false);
    private RCConfigField<Float> preAmplifierLevel = RCConfigField.create(1f);
    private RCConfigField<Boolean> isAGCControl = RCConfigField.create(false);
    private RCConfigField<RCRTCParamsType.AudioScenario> audioEFCTMode = RCConfigField.create(RCRTCParamsType.AudioScenario.DEFAULT);
    private RCConfigField<Boolean> isAGCLimiter = RCConfigField.create(false);

    public boolean isAGCLimiter() {
        return isAGCLimiter.getValue();
    }

    public float getAGCTargetdbov() {
        return AGCTargetdbov.getValue();
    }

    public boolean isHighPassFilters() {
        return isHighPassFilters.getValue();
    }

    public float getPreAmplifierLevel() {
        return preAmplifierLevel.getValue();
    }

    public RCRTCParamsType.AudioScenario getAudioEFCTMode() {
        return audioEFCTMode.getValue();
    }

    public int getAudioBitrate() {
        return audioBitrate.getValue();
    }

    public boolean isPreAmplifier() {
        return isPreAmplifier.getValue();
    }

    public boolean isAGCControl() {
        return isAGCControl.getValue();
    }

    public boolean isEchoFilter() {
        return isEchoFilter.getValue();
    }

    public RCRTCParamsType.AECMode getEchoCancel() {
        return echoCancel.getValue();
    }

    public RCRTCParamsType.NSLevel getNoiseSuppressionLevel() {
        return noiseSuppressionLevel.getValue();
    }

    public RCRTCParamsType.NSMode getNoiseSuppression() {
        return noiseSuppression.getValue();
    }

    /**
     * Unlike the other getters, this returns the boxed Integer held by the field instead of
     * unboxing it to a primitive.
     */
    public Integer getAgcCompression() {
        return agcCompression.getValue();
    }

    /**
     * The builder creates one config when it is constructed, and every setter mutates that object.
     * Every build method returns that same object, so one builder yields one config, and setter
     * calls made after building still change the config already handed out.
     */
    public static class RCBuilderImpl extends Builder {
        private RCAudioStreamConfigImpl config = new RCAudioStreamConfigImpl();

        @Override
        public RCRTCAudioStreamConfig build() {
            // build() takes exactly the same path as buildDefaultMode(), so a plain build gets the
            // default preset for any unset field.
            initDefaultMode();
            return config;
        }

        @Override
        public Builder enableAGCLimiter(boolean enable) {
            config.isAGCLimiter.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setAGCTargetdbov(int setAGCTargetdbov) {
            // This int overload casts to float, so -3 is stored as -3.0f. The float overload
            // further down stores its argument unchanged.
            config.AGCTargetdbov.setLocalValue((float) setAGCTargetdbov);
            return this;
        }

        @Override
        public Builder setPreAmplifierLevel(float setPreAmplifierLevel) {
            config.preAmplifierLevel.setLocalValue(setPreAmplifierLevel);
            return this;
        }

        @Override
        public Builder setAGCCompression(int setAGCCompression) {
            config.agcCompression.setLocalValue(setAGCCompression);
            return this;
        }

        @Override
        public Builder enableHighPassFilter(boolean enable) {
            config.isHighPassFilters.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder enablePreAmplifier(boolean enable) {
            config.isPreAmplifier.setLocalValue(enable);
            return this;
        }

        /**
         * This duplicates enableAGCLimiter; both set the local value of isAGCLimiter.
         */
        public Builder setAGCLimiter(boolean enable) {
            config.isAGCLimiter.setLocalValue(enable);
            return this;
        }

        public Builder setAGCTargetdbov(float targetdbov) {
            config.AGCTargetdbov.setLocalValue(targetdbov);
            return this;
        }

        public Builder setHighPassFilters(boolean enable) {
            config.isHighPassFilters.setLocalValue(enable);
            return this;
        }

        public Builder setPreAmplifier(boolean enable) {
            config.isPreAmplifier.setLocalValue(enable);
            return this;
        }

        public Builder setAGCControl(boolean enable) {
            config.isAGCControl.setLocalValue(enable);
            return this;
        }

        public Builder setEchoFilter(boolean enable) {
            config.isEchoFilter.setLocalValue(enable);
            return this;
        }

        public Builder setAgcCompression(int agcCompression) {
            config.agcCompression.setLocalValue(agcCompression);
            return this;
        }

        public Builder setAudioEFCTMode(RCRTCParamsType.AudioScenario audioEFCTMode) {
            config.audioEFCTMode.setLocalValue(audioEFCTMode);
            return this;
        }

        /**
         * Bitrate has no enable-style twin, so this is the only way to override the preset bitrate
         * before building.
         */
        public Builder setAudioBitrate(int audioBitrate) {
            config.audioBitrate.setLocalValue(audioBitrate);
            return this;
        }

        @Override
        public Builder enableAGCControl(boolean enable) {
            config.isAGCControl.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder enableEchoFilter(boolean enable) {
            config.isEchoFilter.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setEchoCancel(RCRTCParamsType.AECMode echoCancel) {
            config.echoCancel.setLocalValue(echoCancel);
            return this;
        }

        @Override
        public Builder setNoiseSuppressionLevel(RCRTCParamsType.NSLevel noiseSuppressionLevel) {
            config.noiseSuppressionLevel.setLocalValue(noiseSuppressionLevel);
            return this;
        }

        @Override
        public Builder setNoiseSuppression(RCRTCParamsType.NSMode noiseSuppression) {
            config.noiseSuppression.setLocalValue(noiseSuppression);
            return this;
        }

        /**
         * Fills the unset fields with the music classroom preset, then returns the shared config.
         */
        @Override
        public RCRTCAudioStreamConfig buildMusicClassRoomMode() {
            initMusicClassRoomMode();
            return config;
        }

        @Override
        public RCRTCAudioStreamConfig buildMusicChatRoomMode() {
            // Fills the unset fields with the music chat room preset, then returns the shared
            // config.
            initMusicChatRoomMode();
            return config;
        }

        /**
         * Each check consults hasSet(), so a field the caller already set through the builder
         * keeps its value and only the remaining fields take the preset. Every check touches a
         * single field, so their order has no effect. This preset is the only one that turns the
         * pre-amplifier and AGC limiter on, and it uses bitrate 256, NS_LOW, AEC_MODE0 and the
         * MUSIC_CLASSROOM scenario.
         */
        private void initMusicClassRoomMode() {
            if (!config.audioBitrate.hasSet()) {
                config.audioBitrate.setLocalValue(256);
            }
            if (!config.agcCompression.hasSet()) {
                config.agcCompression.setLocalValue(9);
            }
            if (!config.AGCTargetdbov.hasSet()) {
                config.AGCTargetdbov.setLocalValue(-3f);
            }
            if (!config.isHighPassFilters.hasSet()) {
                config.isHighPassFilters.setLocalValue(true);
            }
            if (!config.noiseSuppression.hasSet()) {
                config.noiseSuppression.setLocalValue(RCRTCParamsType.NSMode.NS_MODE0);
            }
            if (!config.noiseSuppressionLevel.hasSet()) {
                // The classroom preset picks a lower noise suppression level than either other
                // preset: NS_LOW against NS_MODERATE for chat room and NS_HIGH for default.
                config.noiseSuppressionLevel.setLocalValue(RCRTCParamsType.NSLevel.NS_LOW);
            }
            if (!config.echoCancel.hasSet()) {
                config.echoCancel.setLocalValue(RCRTCParamsType.AECMode.AEC_MODE0);
            }
            if (!config.isEchoFilter.hasSet()) {
                config.isEchoFilter.setLocalValue(false);
            }
            if (!config.isPreAmplifier.hasSet()) {
                config.isPreAmplifier.setLocalValue(true);
            }
            if (!config.preAmplifierLevel.hasSet()) {
                config.preAmplifierLevel.setLocalValue(1f);
            }
            if (!config.isAGCControl.hasSet()) {
                config.isAGCControl.setLocalValue(false);
            }

            if (!config.audioEFCTMode.hasSet()) {
                config.audioEFCTMode.setLocalValue(RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM);
            }

            if (!config.isAGCLimiter.hasSet()) {
                config.isAGCLimiter.setLocalValue(true);
            }
        }

        /**
         * Default preset: bitrate 32, AGC compression 9 with a target of -3 dBov, high-pass on,
         * NS_MODE2 at NS_HIGH, AEC_MODE2, pre-amplifier, AGC control and limiter off, and the
         * DEFAULT scenario. Example: if setAudioBitrate(64) made hasSet() true, building keeps 64
         * while every other field takes these values.
         */
        private void initDefaultMode(){
            if (!config.audioBitrate.hasSet()) {
                config.audioBitrate.setLocalValue(32);
            }
            if (!config.agcCompression.hasSet()) {
                config.agcCompression.setLocalValue(9);
            }
            if (!config.AGCTargetdbov.hasSet()) {
                config.AGCTargetdbov.setLocalValue(-3f);
            }
            if (!config.isHighPassFilters.hasSet()) {
                config.isHighPassFilters.setLocalValue(true);
            }

            if (!config.noiseSuppression.hasSet()) {
                config.noiseSuppression.setLocalValue(RCRTCParamsType.NSMode.NS_MODE2);
            }
            if (!config.noiseSuppressionLevel.hasSet()) {
                config.noiseSuppressionLevel.setLocalValue(RCRTCParamsType.NSLevel.NS_HIGH);
            }
            if (!config.echoCancel.hasSet()) {
                config.echoCancel.setLocalValue(RCRTCParamsType.AECMode.AEC_MODE2);
            }
            if (!config.isEchoFilter.hasSet()) {
                config.isEchoFilter.setLocalValue(false);
            }
            if (!config.isPreAmplifier.hasSet()) {
                config.isPreAmplifier.setLocalValue(false);
            }
            if (!config.preAmplifierLevel.hasSet()) {
                config.preAmplifierLevel.setLocalValue(1f);
            }
            if (!config.isAGCControl.hasSet()) {
                config.isAGCControl.setLocalValue(false);
            }

            if (!config.audioEFCTMode.hasSet()) {
                config.audioEFCTMode.setLocalValue(RCRTCParamsType.AudioScenario.DEFAULT);
            }

            if (!config.isAGCLimiter.hasSet()) {
                config.isAGCLimiter.setLocalValue(false);
            }
        }

        /**
         * Chat room preset: bitrate 128, AGC compression 0 and target 0 dBov, high-pass on,
         * NS_MODE0 at NS_MODERATE, AEC_MODE2, pre-amplifier and limiter off, and the
         * MUSIC_CHATROOM scenario.
         */
        private void initMusicChatRoomMode() {
            if (!config.audioBitrate.hasSet()) {
                config.audioBitrate.setLocalValue(128);
            }

            if (!config.agcCompression.hasSet()) {
                config.agcCompression.setLocalValue(0);
            }
            if (!config.AGCTargetdbov.hasSet()) {
                config.AGCTargetdbov.setLocalValue(0f);
            }
            if (!config.isHighPassFilters.hasSet()) {
                config.isHighPassFilters.setLocalValue(true);
            }
            if (!config.noiseSuppression.hasSet()) {
                config.noiseSuppression.setLocalValue(RCRTCParamsType.NSMode.NS_MODE0);
            }
            if (!config.noiseSuppressionLevel.hasSet()) {
                config.noiseSuppressionLevel.setLocalValue(RCRTCParamsType.NSLevel.NS_MODERATE);
            }
            if (!config.echoCancel.hasSet()) {
                config.echoCancel.setLocalValue(RCRTCParamsType.AECMode.AEC_MODE2);
            }
            if (!config.isEchoFilter.hasSet()) {
                config.isEchoFilter.setLocalValue(false);
            }
            if (!config.isPreAmplifier.hasSet()) {
                config.isPreAmplifier.setLocalValue(false);
            }
            if (!config.preAmplifierLevel.hasSet()) {
                config.preAmplifierLevel.setLocalValue(1f);
            }
            if (!config.isAGCControl.hasSet()) {
                config.isAGCControl.setLocalValue(false);
            }
            if (!config.audioEFCTMode.hasSet()) {
                config.audioEFCTMode.setLocalValue(RCRTCParamsType.AudioScenario.MUSIC_CHATROOM);
            }

            if (!config.isAGCLimiter.hasSet()) {
                config.isAGCLimiter.setLocalValue(false);
            }
        }

        @Override
        public RCRTCAudioStreamConfig buildDefaultMode() {
            initDefaultMode();
            return config;
        }
    }

    /**
     * Renders the same keys, in the same order, as toString but without the class name prefix.
     * Enum-valued settings are written through their own getValue() rather than the enum object.
     */
    public String formatLogString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("isAGCLimiter=").append(isAGCLimiter.getValue())
                .append(", AGCTargetdbov=").append(AGCTargetdbov.getValue())
                .append(", isHighPassFilters=").append(isHighPassFilters.getValue())
                .append(", preAmplifierLevel=").append(preAmplifierLevel.getValue())
                .append(", isPreAmplifier=").append(isPreAmplifier.getValue())
                .append(", isAGCControl=").append(isAGCControl.getValue())
                .append(", isEchoFilter=").append(isEchoFilter.getValue())
                .append(", echoCancel=").append(echoCancel.getValue().getValue())
                .append(", noiseSuppressionLevel=").append(noiseSuppressionLevel.getValue().getValue())
                .append(", noiseSuppression=").append(noiseSuppression.getValue().getValue())
                .append(", agcCompression=").append(agcCompression.getValue())
                .append(", audioEFCTMode=").append(audioEFCTMode.getValue().getValue())
                .append(", audioBitrate=").append(audioBitrate.getValue())
                .append("}");
        return sb.toString();
    }

    /**
     * Unlike formatLogString, this appends the enum objects themselves, so echoCancel,
     * noiseSuppression, noiseSuppressionLevel and audioEFCTMode appear in the enum constants'
     * string form.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RCAudioStreamConfigImpl{");
        sb.append("isAGCLimiter=").append(isAGCLimiter.getValue());
        sb.append(", AGCTargetdbov=").append(AGCTargetdbov.getValue());
        sb.append(", isHighPassFilters=").append(isHighPassFilters.getValue());
        sb.append(", preAmplifierLevel=").append(preAmplifierLevel.getValue());
        sb.append(", isPreAmplifier=").append(isPreAmplifier.getValue());
        sb.append(", isAGCControl=").append(isAGCControl.getValue());
        sb.append(", isEchoFilter=").append(isEchoFilter.getValue());
        sb.append(", echoCancel=").append(echoCancel.getValue());
        sb.append(", noiseSuppressionLevel=").append(noiseSuppressionLevel.getValue());
        sb.append(", noiseSuppression=").append(noiseSuppression.getValue());
        sb.append(", agcCompression=").append(agcCompression.getValue());
        sb.append(", audioEFCTMode=").append(audioEFCTMode.getValue());
        sb.append(", audioBitrate=").append(audioBitrate.getValue());
        sb.append('}');
        return sb.toString();
    }

    /**
     * Pushes server values into eleven of the thirteen fields. audioEFCTMode and isAGCLimiter
     * receive no server value here, so they keep only their created or local values. What
     * getValue() returns afterwards depends on how RCConfigField weighs a server value against a
     * local one.
     */
    public void updateServerConfig(){
        audioBitrate.setServerValue(RCServerConfig.getAudioBitRate());
        agcCompression.setServerValue(RCServerConfig.getAGCCompression());
        // The server value is cast to float because the field holds a Float, and a primitive of
        // another type would not box to Float.
        AGCTargetdbov.setServerValue((float)RCServerConfig.getAGCTargetdbov());
        isHighPassFilters.setServerValue(RCServerConfig.isHighPass());
        noiseSuppression.setServerValue(RCServerConfig.getNoiseSuppression());
        noiseSuppressionLevel.setServerValue(RCServerConfig.getNoiseSuppressionLevel());
        echoCancel.setServerValue(RCServerConfig.getEchoCancel());
        isEchoFilter.setServerValue(RCServerConfig.isEchoCancelFilterEnable());
        isPreAmplifier.setServerValue(RCServerConfig.isPreAmplifier());
        preAmplifierLevel.setServerValue(RCServerConfig.getPreAmplifierLevel());
        isAGCControl.setServerValue(RCServerConfig.isAGCControl());
    }
}
