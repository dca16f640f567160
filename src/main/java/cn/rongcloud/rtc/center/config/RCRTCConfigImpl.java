/*
 * Holds the RTC client settings, most of them in RCConfigField wrappers that start at the defaults
 * given in their declarations. BuilderImpl writes the app's choices through setLocalValue, which
 * marks each field as locally set. updateServerConfig later copies values from RCServerConfig into
 * thirteen of the fields, and each wrapper drops the server value if the app already set that
 * field. App choices therefore win whatever the order of the two steps. The getters read the
 * current wrapped value, and formatLogString renders a snapshot for logging.
 */
package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;

import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.Map;

public class RCRTCConfigImpl implements RCRTCConfig {
    private static String TAG = "RCRTCConfig";
    /**
     * Fields keep these declared defaults until builder or server values replace them, for example
     * 48000 Hz sample rate, 30 fps encoder frame rate, CBR bitrate mode, and hardware encoding and
     * decoding on.
     */
    private RCConfigField<Boolean> microphoneEnable = RCConfigField.create(true);
    /**
     * Unlike the other wrapped fields this one is public, so code in other classes can read it or
     * call its local and server setters directly.
     */
    public RCConfigField<Integer> audioBitrate = RCConfigField.create(32);
    private RCConfigField<Integer> audioSampleRate = RCConfigField.create(48000);

    private RCConfigField<Integer> decoderColor = RCConfigField.create(0);
    private RCConfigField<RCRTCParamsType.VideoBitrateMode> encoderBitMode = RCConfigField.create(RCRTCParamsType.VideoBitrateMode.CBR);
    private RCConfigField<Integer> encoderColor = RCConfigField.create(0);
    private RCConfigField<Integer> encoderFrameRate = RCConfigField.create(30);
    private RCConfigField<Boolean> encoderHighProfile = RCConfigField.create(false);
    private RCConfigField<Boolean> encoderTexture = RCConfigField.create(true);
    private RCConfigField<Boolean> stereo = RCConfigField.create(true);
    private RCConfigField<Boolean> hardWareDecoder = RCConfigField.create(true);
    private RCConfigField<Boolean> hardWareEncoder = RCConfigField.create(true);
    /**
     * Defaults to the platform's voice-communication recording source, and updateServerConfig
     * never touches it, so only setAudioSource changes it.
     */
    private RCConfigField<Integer> audioSource = RCConfigField.create(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    /**
     * Plain boolean with no server path, so only enableAutoReconnect changes it and the
     * local/server precedence does not apply.
     */
    private boolean autoReconnectAble = true;
    /**
     * Stays null unless setCustomizedCameraParameter is called, and it keeps the map reference as
     * passed rather than a copy.
     */
    private Map<String, String> customizedCameraParameter = null;
    private RCConfigField<Boolean> audioEncryption = RCConfigField.create(false);
    private RCConfigField<Boolean> videoEncryption = RCConfigField.create(false);
    /**
     * Zero means the app has not set an interval, because the builder accepts only values of 100
     * or more.
     */
    private RCConfigField<Integer> statusReportInterval = RCConfigField.create(0);
    private RCConfigField<Boolean> enableSRTP = RCConfigField.create(false);
    private RCConfigField<Boolean> lowLatencyRecordingEnabled = RCConfigField.create(false);
    private RCConfigField<RCRTCParamsType.AudioCodecType> audioCodecType = RCConfigField.create(RCRTCParamsType.AudioCodecType.OPUS);

    /**
     * Package-private, so code outside this package gets instances from BuilderImpl.
     */
    RCRTCConfigImpl() {
    }

    /**
     * Unboxes the wrapped Integer, as the other primitive getters do, so a null stored in the
     * wrapper would raise NullPointerException here.
     */
    public int getAudioSource() {
        return audioSource.getValue();
    }

    public boolean isMicrophoneEnable() {
        return microphoneEnable.getValue();
    }

    public int getAudioBitrate() {
        return audioBitrate.getValue();
    }

    public int getAudioSampleRate() {
        return audioSampleRate.getValue();
    }

    public boolean isStereo() {
        return stereo.getValue();
    }

    public boolean isEncoderHighProfile() {
        return encoderHighProfile.getValue();
    }

    public boolean isHardWareDecoder() {
        return hardWareDecoder.getValue();
    }

    public int getEncoderColor() {
        return encoderColor.getValue();
    }

    public int getEncoderFrameRate() {
        return encoderFrameRate.getValue();
    }

    public boolean isEncoderTexture() {
        return encoderTexture.getValue();
    }

    public RCRTCParamsType.VideoBitrateMode getEncoderBitMode() {
        return encoderBitMode.getValue();
    }

    public int getDecoderColor() {
        return decoderColor.getValue();
    }

    public boolean isHardWareEncoder() {
        return hardWareEncoder.getValue();
    }

    public boolean isAutoReconnect() {
        return autoReconnectAble;
    }

    public boolean isAudioEncryptionEnable() {
        return audioEncryption.getValue();
    }

    public boolean isVideoEncryptionEnable() {
        return videoEncryption.getValue();
    }

    public Map<String, String> getCustomizedCameraParameter() {
        return customizedCameraParameter;
    }

    /**
     * Returns the boxed Integer, and no server update writes this field, so 0 means the builder
     * never accepted an interval.
     */
    public Integer getStatusReportInterval() {
        return statusReportInterval.getValue();
    }

    public boolean isSRTPEnable() {
        return enableSRTP.getValue();
    }

    public RCRTCParamsType.AudioCodecType getAudioCodecType() {
        return audioCodecType.getValue();
    }

    /**
     * Reads RCServerConfig at call time, and calling it again re-applies the current server values
     * to every field that is still not set locally. Six wrapped fields are left out (audioSource,
     * both encryption flags, statusReportInterval, enableSRTP and lowLatencyRecordingEnabled), so
     * they change only through the builder. For example, after setAudioBitrate(64), audioBitrate
     * stays 64 whatever getAudioBitRate returns, and the wrapper logs a warning instead.
     */
    public void updateServerConfig() {
        microphoneEnable.setServerValue(RCServerConfig.isUseAudioRecoder());
        audioBitrate.setServerValue(RCServerConfig.getAudioBitRate());
        audioSampleRate.setServerValue(RCServerConfig.getAudioSampleRate());
        stereo.setServerValue(RCServerConfig.isStereo());
        encoderHighProfile.setServerValue(RCServerConfig.isHighProfile());
        hardWareEncoder.setServerValue(RCServerConfig.isHardWareEncode());
        encoderColor.setServerValue(RCServerConfig.getEncodeColor());
        encoderFrameRate.setServerValue(RCServerConfig.getHardWareEncoderFrameRate());
        encoderTexture.setServerValue(RCServerConfig.isTextureEnable());
        encoderBitMode.setServerValue(RCServerConfig.getEnCodeBitRateMode());
        hardWareDecoder.setServerValue(RCServerConfig.isHardWareDecode());
        decoderColor.setServerValue(RCServerConfig.getDecodeColor());
        audioCodecType.setServerValue(RCServerConfig.getAudioCodecType());
    }

    public boolean isLowLatencyRecordingEnabled() {
        return lowLatencyRecordingEnabled.getValue();
    }

    /**
     * Builds a one-line, brace-wrapped key=value summary and returns it as Object, although the
     * value is always a String. enableSRTP and customizedCameraParameter are not included.
     */
    public Object formatLogString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        // encoderBitMode is logged through the enum's own getValue rather than its name.
        builder.append("autoReconnectAble=")
                .append(autoReconnectAble)
                .append(", microphoneEnable=")
                .append(microphoneEnable.getValue())
                .append(", audioBitrate=")
                .append(audioBitrate.getValue())
                .append(", audioSampleRate=")
                .append(audioSampleRate.getValue())
                .append(", audioSource=")
                .append(audioSource.getValue())
                .append(", stereo=")
                .append(stereo.getValue())
                .append(", encoderHighProfile=")
                .append(encoderHighProfile.getValue())
                .append(", encoderColor=")
                .append(encoderColor.getValue())
                .append(", hardWareEncoder=")
                .append(hardWareEncoder.getValue())
                .append(", hardWareDecoder=")
                .append(hardWareDecoder.getValue())
                .append(", encoderFrameRate=")
                .append(encoderFrameRate.getValue())
                .append(", encoderTexture=")
                .append(encoderTexture.getValue())
                .append(", encoderBitMode=")
                .append(encoderBitMode.getValue().getValue())
                .append(", decoderColor=")
                .append(decoderColor.getValue())
                .append(", audioEncryption=")
                .append(audioEncryption.getValue())
                .append(", videoEncryption=")
                .append(videoEncryption.getValue())
                .append(", statusReportInterval=")
                .append(statusReportInterval.getValue())
                .append(", lowLatencyRecordingEnabled=")
                .append(lowLatencyRecordingEnabled.getValue())
                .append(" , audioCodecType=")
                .append(audioCodecType.getValue());
        builder.append("}");
        return builder.toString();
    }

    /**
     * Creates a single config at construction and changes it in place. build returns that same
     * instance, so setter calls made after build still change the returned config, and repeated
     * builds share one object.
     */
    public static class BuilderImpl extends Builder {
        private RCRTCConfigImpl rcConfig;

        public BuilderImpl() {
            rcConfig = new RCRTCConfigImpl();
        }

        @Override
        public RCRTCConfig build() {
            return rcConfig;
        }

        @Override
        public Builder enableMicrophone(boolean enable) {
            // Each wrapped setter in this builder goes through setLocalValue, which marks the
            // field so that later updateServerConfig calls cannot replace the app's choice.
            rcConfig.microphoneEnable.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setAudioBitrate(int bitrate) {
            rcConfig.audioBitrate.setLocalValue(bitrate);
            return this;
        }

        @Override
        public Builder setAudioSampleRate(int sampleRate) {
            rcConfig.audioSampleRate.setLocalValue(sampleRate);
            return this;
        }

        @Override
        public Builder enableStereo(boolean enable) {
            rcConfig.stereo.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setAudioSource(int audioSource) {
            rcConfig.audioSource.setLocalValue(audioSource);
            return this;
        }

        @Override
        public Builder enableHardwareEncoderHighProfile(boolean highProfile) {
            rcConfig.encoderHighProfile.setLocalValue(highProfile);
            return this;
        }

        @Override
        public Builder enableHardwareDecoder(boolean hwDecode) {
            rcConfig.hardWareDecoder.setLocalValue(hwDecode);
            return this;
        }

        @Override
        public Builder setHardwareEncoderColor(int encoderColor) {
            rcConfig.encoderColor.setLocalValue(encoderColor);
            return this;
        }

        @Override
        public Builder setHardwareEncoderFrameRate(int frameRate) {
            rcConfig.encoderFrameRate.setLocalValue(frameRate);
            return this;
        }

        @Override
        public Builder enableEncoderTexture(boolean encoderTexture) {
            rcConfig.encoderTexture.setLocalValue(encoderTexture);
            return this;
        }

        @Override
        public Builder setHardwareEncoderBitrateMode(RCRTCParamsType.VideoBitrateMode bitRateMode) {
            rcConfig.encoderBitMode.setLocalValue(bitRateMode);
            return this;
        }

        @Override
        public Builder enableHardwareEncoder(boolean hwEncode) {
            rcConfig.hardWareEncoder.setLocalValue(hwEncode);
            return this;
        }

        @Override
        public Builder setHardwareDecoderColor(int decoderColor) {
            rcConfig.decoderColor.setLocalValue(decoderColor);
            return this;
        }

        @Override
        public Builder setCustomizedCameraParameter(Map<String, String> customizedCameraParameter) {
            // Stores the caller's map reference directly and bypasses the RCConfigField
            // precedence, and passing null resets it to the default.
            rcConfig.customizedCameraParameter = customizedCameraParameter;
            return this;
        }

        @Override
        public Builder setStatusReportInterval(int statusReportInterval) {
            // A value below 100 is rejected with an error log, and the field keeps its previous
            // value and stays unmarked if it was never set. For example, 50 leaves the field at 0,
            // while 100 is accepted.
            if (statusReportInterval >= 100) {
                rcConfig.statusReportInterval.setLocalValue(statusReportInterval);
            } else {
                FinLog.e(TAG, "status report interval must be greater than 100. ");
            }
            return this;
        }

        @Override
        public Builder enableAutoReconnect(boolean autoReconnect) {
            // Direct assignment: the last call wins and no server value competes with it.
            rcConfig.autoReconnectAble = autoReconnect;
            return this;
        }

        @Override
        public Builder enableAudioEncryption(boolean audioEncryption) {
            rcConfig.audioEncryption.setLocalValue(audioEncryption);
            return this;
        }

        @Override
        public Builder enableVideoEncryption(boolean videoEncryption) {
            rcConfig.videoEncryption.setLocalValue(videoEncryption);
            return this;
        }

        @Override
        public Builder enableSRTP(boolean enable) {
            rcConfig.enableSRTP.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder enableLowLatencyRecording(boolean enable) {
            rcConfig.lowLatencyRecordingEnabled.setLocalValue(enable);
            return this;
        }

        @Override
        public Builder setAudioCodecType(RCRTCParamsType.AudioCodecType audioCodecType) {
            // Overrides the OPUS default and blocks updateServerConfig from applying the server's
            // codec.
            rcConfig.audioCodecType.setLocalValue(audioCodecType);
            return this;
        }
    }
}
