/*
 * Holds the RTC media settings (video size and rate, audio processing, hardware codec options,
 * recording source), each wrapped in an RCConfigField and seeded from values stored through
 * RongRTCSessionManager, with hardcoded fallbacks. createWithDefaultValue builds an instance and
 * runs initWithDefault, which must happen before any getter is called because every field is null
 * until then. The nested RongServerConfigAdapter takes a server JSON string in valueFromJson,
 * pushes each key it finds into the matching field with setServerValue and writes the same value
 * back to the store, so the next initWithDefault loads it. toJsonStr exports the current values
 * under the same keys.
 */
package cn.rongcloud.rtc.config;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.Log;

import androidx.annotation.NonNull;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Within this file, server-pushed values reach the fields only through RongServerConfigAdapter's
 * setters, and the public getters only read through RCConfigField.getValue.
 */
public class RongServerConfig {

    /**
     * Used only by the error log in valueFromJson.
     */
    private static final String TAG = RongServerConfig.class.getSimpleName();
    /**
     * Shared store: initWithDefault and initWithDefaultAudio read from it, and valueFromJson
     * writes each accepted server value back to it under the same key.
     */
    private RongRTCSessionManager preferenceUtils;

    /**
     * False after initWithDefault; valueFromJson sets it to true before it parses anything, so
     * malformed JSON still leaves it true.
     */
    private boolean serverConfiged = false;

    /**
     * minRate and maxRate default to 0 and, like videoWidth, videoHeight and videoFps, have no
     * getter here, so outside this class they are visible only through toJsonStr.
     */
    protected RCConfigField<Integer> minRate;
    protected RCConfigField<Integer> maxRate;
    protected RCConfigField<Integer> videoWidth;
    protected RCConfigField<Integer> videoHeight;
    protected RCConfigField<Integer> videoFps;
    /**
     * Defaults to true when nothing is stored.
     */
    protected RCConfigField<Boolean> textureEnable;

    //硬编参数
    protected RCConfigField<Integer> hwEncoderFrameRate;
    /**
     * With nothing stored, the hardware encoder frame rate defaults to 15 and this key frame
     * interval defaults to 100.
     */
    protected RCConfigField<Integer> hwEncoderKeyFrameInterval;

    //audio
    protected RCConfigField<Integer> audioSampleRate;
    protected RCConfigField<Integer> audioBitRate;
    /**
     * agcControl, highPass and preAmplifier default to true; agcTargetDBOV defaults to -3 and
     * agcCompression to 9.
     */
    protected RCConfigField<Boolean> agcControl;
    protected RCConfigField<Integer> agcTargetDBOV;
    protected RCConfigField<Boolean> highPass;
    protected RCConfigField<Integer> agcCompression;
    protected RCConfigField<Boolean> preAmplifier;
    protected RCConfigField<Float> preAmplifierLevel;
    /**
     * The enum-typed fields are stored in preferences by constant name but are exchanged with the
     * server as the enum's int value; the two forms meet only in valueFromJson.
     */
    protected RCConfigField<RongRTCConfig.AECMode> echoCancel;
    protected RCConfigField<Boolean> echoCancelFilterEnable;
    protected RCConfigField<RongRTCConfig.NSMode> noiseSuppression;
    protected RCConfigField<RongRTCConfig.NSLevel> noiseSuppressionLevel;
    protected RCConfigField<Boolean> stereoEnable;

    // 硬件编解码
    protected RCConfigField<Boolean> highProfile;
    protected RCConfigField<Boolean> hwEncode;
    protected RCConfigField<Boolean> hwDecode;
    protected RCConfigField<Integer> encodeColor;
    protected RCConfigField<Integer> decodeColor;
    /**
     * Defaults to CBR. Like the audio enums, it is stored by name and read back with
     * Enum.valueOf(String).
     */
    protected RCConfigField<RongRTCConfig.VideoBitrateMode> encodeBitRateMode;
    //录音
    protected RCConfigField<Boolean> useAudioRecoder;
    /**
     * Defaults to MediaRecorder.AudioSource.VOICE_COMMUNICATION. Any int the server sends is
     * accepted without a range check.
     */
    protected RCConfigField<Integer> audioSource;

    /**
     * Each key string serves as both the preference key and the JSON key. Changing one therefore
     * orphans values already stored and also stops the matching server field from being read.
     */
    static final String KEY_CENTER_CONFIG_MINRATE = "minRate";
    static final String KEY_CENTER_CONFIG_MAXRATE = "maxRate";
    static final String KEY_CENTER_CONFIG_VIDEO_WIDTH = "videoWidth";
    static final String KEY_CENTER_CONFIG_VIDEO_HEIGHT = "videoHeight";
    static final String KEY_CENTER_CONFIG_VIDEO_FPS = "videoFps";
    static final String KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE = "hwEncoderFrameRate";
    static final String KEY_CENTER_CONFIG_TEXTURE_ENABLE = "textureEnable";
    static final String KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL = "hwEncoderKeyFrameInterval";
    //audio
    static final String KEY_CENTER_CONFIG_SAMPLE_RATE = "audioSampleRate";
    static final String KEY_CENTER_CONFIG_AUDIO_BIT_RATE = "audioBitRate";
    static final String KEY_CENTER_CONFIG_AGC_CONTROL = "agcControl";
    static final String KEY_CENTER_CONFIG_AGC_TDBOV = "agcTargetDBOV";
    static final String KEY_CENTER_CONFIG_AGC_COMPRESSION = "agcCompression";
    static final String KEY_CENTER_CONFIG_HIGH_PASS = "highPass";
    static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER = "preAmplifier";
    static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL = "preAmplifierLevel";
    static final String KEY_CENTER_CONFIG_ECHOCANCEL = "echoCancel";
    /**
     * This key names the JSON field that drives echoCancelFilterEnable, which the adapter sets
     * through setEchoFilter.
     */
    static final String KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE ="echoCancelFilterEnable";
    static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION = "noiseSuppression";
    static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL = "noiseSuppressionLevel";
    static final String KEY_CENTER_CONFIG_STEREO_ENABLE = "stereoEnable";

    // 硬件相关
    static final String KEY_CENTER_CONFIG_HIGHT_PROFILE = "highProfile";
    static final String KEY_CENTER_CONFIG_HW_ENCODE = "hwEncode";
    static final String KEY_CENTER_CONFIG_HW_DECODE = "hwDecode";
    static final String KEY_CENTER_CONFIG_ENCODER_COLOR = "encodeColor";
    static final String KEY_CENTER_CONFIG_DECODE_COLOR = "decodeColor";
    static final String KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE = "encodeBitRateMode";

    //录音
    static final String KEY_CENTER_CONFIG_USE_AUDIO_RECORDER = "useAudioRecorder";
    /**
     * The string "useAudioRecorder", not the field name useAudioRecoder, is what stored values and
     * server JSON must use.
     */
    static final String KEY_CENTER_CONFIG_AUDIO_SOURCE = "audioSource";

    /**
     * Only keeps the store. No field is created here, so a bare instance throws
     * NullPointerException from any getter or from toJsonStr until initWithDefault runs.
     */
    public RongServerConfig(Context context, RongRTCSessionManager preferenceUtils) {
        this.preferenceUtils = preferenceUtils;
    }

    /**
     * Always pulls the store from RongRTCSessionManager.getInstance(), then fills every field, so
     * the result is ready for the getters.
     */
    public static RongServerConfig createWithDefaultValue(Context context){
        RongServerConfig serverConfig = new RongServerConfig(context, RongRTCSessionManager.getInstance());
        serverConfig.initWithDefault();
        return serverConfig;
    }

    /**
     * Rebuilds every field from the store and clears serverConfiged. This replaces any values
     * pushed earlier through the adapter, except where valueFromJson also persisted them. Example:
     * after valueFromJson stored hwEncode=false, a later call yields false; with nothing stored it
     * yields true.
     */
    protected void initWithDefault(){
        serverConfiged = false;
        minRate = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_MINRATE, 0));
        maxRate = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_MAXRATE, 0));
        // Width and height fall back to the RESOLUTION_480_640 constant, and fps to Fps_15, when
        // no value is stored.
        videoWidth = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_VIDEO_WIDTH, RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640.getWidth()));
        videoHeight =RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT, RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640.getHeight()));
        videoFps = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_VIDEO_FPS, RCRTCParamsType.RCRTCVideoFps.Fps_15.getFps()));
        textureEnable = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, true));
        hwEncoderFrameRate = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, 15));
        hwEncoderKeyFrameInterval = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, 100));
        // The sample rate is loaded here rather than in initWithDefaultAudio; it defaults to
        // 48000.
        audioSampleRate = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_SAMPLE_RATE, 48000));
        // Runs midway through, but no field depends on another, so moving this call does not
        // change any result.
        initWithDefaultAudio();
        highProfile = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_HIGHT_PROFILE, false));
        hwEncode = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_HW_ENCODE, true));
        hwDecode = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_HW_DECODE, true));
        encodeColor = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_ENCODER_COLOR, 0));
        decodeColor = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_DECODE_COLOR, 0));
        // Enum.valueOf(String) throws IllegalArgumentException if the stored string names no
        // VideoBitrateMode constant, and nothing here catches it.
        encodeBitRateMode = RCConfigField.create(RongRTCConfig.VideoBitrateMode.valueOf(preferenceUtils
                .getString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE, RongRTCConfig.VideoBitrateMode.CBR.name())));
        useAudioRecoder = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER,true));
        // audioSource is read from the store here, while useAudioRecoder on the previous line
        // defaults to true.
        audioSource = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, MediaRecorder.AudioSource.VOICE_COMMUNICATION));
    }

    /**
     * Loads the audio-processing fields (except the sample rate) from the store. It is called only
     * from initWithDefault here; because it is protected, a subclass override replaces just this
     * part.
     */
    protected void initWithDefaultAudio(){
        agcControl = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_AGC_CONTROL, true));
        highPass= RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_HIGH_PASS, true));
        agcTargetDBOV= RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_AGC_TDBOV, -3));
        agcCompression= RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION, 9));
        preAmplifier= RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, true));
        // Stored as a float, defaulting to 1.0f; valueFromJson narrows the server's double to
        // float before storing it.
        preAmplifierLevel= RCConfigField.create(preferenceUtils.getFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, 1.0f));
        // Noise suppression defaults to NS_MODE0 with level NS_MODERATE. Both are read by constant
        // name, so the stored string must match a constant exactly.
        noiseSuppression= RCConfigField.create(RongRTCConfig.NSMode.valueOf(preferenceUtils
                .getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, RongRTCConfig.NSMode.NS_MODE0.name())));
        noiseSuppressionLevel= RCConfigField.create(RongRTCConfig.NSLevel.valueOf(preferenceUtils
                .getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL,RongRTCConfig.NSLevel.NS_MODERATE.name())));
        // Echo cancellation defaults to AEC_MODE2 and its filter to off.
        echoCancel = RCConfigField.create(RongRTCConfig.AECMode.valueOf(preferenceUtils.getString(KEY_CENTER_CONFIG_ECHOCANCEL, RongRTCConfig.AECMode.AEC_MODE2.name())));
        echoCancelFilterEnable = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE,false));
        stereoEnable = RCConfigField.create(preferenceUtils.getBool(KEY_CENTER_CONFIG_STEREO_ENABLE, false));
        // Defaults to 30 when no bitrate is stored.
        audioBitRate = RCConfigField.create(preferenceUtils.getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE,30));
    }

    /**
     * Reports whether valueFromJson has run since the last initWithDefault, not whether any key
     * was actually applied.
     */
    public boolean isServerConfiged() {
        return serverConfiged;
    }

    /** audio  */
    public int getAudioSampleRate() {
        // Each getter unboxes RCConfigField.getValue(), so a field left null, for example before
        // initWithDefault, throws NullPointerException.
        return audioSampleRate.getValue();
    }

    public boolean isAGCControl() {
        return agcControl.getValue();
    }

    public int getAGCTargetdbov() {
        return agcTargetDBOV.getValue();
    }

    public boolean isHighPass() {
        return highPass.getValue();
    }

    public int getAGCCompression() {
        return agcCompression.getValue();
    }

    public boolean isPreAmplifier() {
        return preAmplifier.getValue();
    }

    /**
     * Returns the float that valueFromJson narrowed from the server's double, or the stored or
     * default 1.0f.
     */
    public float getPreAmplifierLevel() {
        return preAmplifierLevel.getValue();
    }

    /**
     * The enum getters return the constant itself; callers that need the server's int form call
     * its getValue(), as toJsonStr does.
     */
    public RongRTCConfig.NSMode getNoiseSuppression() {
        return noiseSuppression.getValue();
    }

    public RongRTCConfig.NSLevel getNoiseSuppressionLevel() {
        return noiseSuppressionLevel.getValue();
    }

    public RongRTCConfig.AECMode getEchoCancel() {
        return echoCancel.getValue();
    }

    public boolean isEchoCancelFilterEnable() {
        return echoCancelFilterEnable.getValue();
    }

    public boolean isStereo() {
        return stereoEnable.getValue();
    }

    public int getAudioBitRate() {
        return audioBitRate.getValue();
    }

    /** hardware config  */
    public boolean isHighProfile() {
        // The hardware-codec flags default to hardware encode and decode on, with high profile
        // off.
        return highProfile.getValue();
    }

    public boolean isHardWareEncode() {
        return hwEncode.getValue();
    }

    public boolean isHardWareDecode() {
        return hwDecode.getValue();
    }

    public int getEnCodeColor() {
        // The colour formats are plain ints taken as sent; both default to 0, and nothing here
        // checks them against any codec.
        return encodeColor.getValue();
    }

    public int getDeCodeColor() {
        return decodeColor.getValue();
    }

    public RongRTCConfig.VideoBitrateMode getEnCodeBitRateMode() {
        return encodeBitRateMode.getValue();
    }

    public boolean isUseAudioRecoder() {
        // Defaults to true through KEY_CENTER_CONFIG_USE_AUDIO_RECORDER.
        return useAudioRecoder.getValue();
    }

    public int getAudioSource() {
        return audioSource.getValue();
    }

    public boolean isTextureEnable() {
        return textureEnable.getValue();
    }

    public int getHardWareEncoderFrameRate() {
        // Reports the value that setHardWareEncoderFrameRate or the store supplied, 15 by default.
        return hwEncoderFrameRate.getValue();
    }

    public int getHardWareEncoderKeyFrameInterval() {
        return hwEncoderKeyFrameInterval.getValue();
    }

    /**
     * Builds a JSON snapshot of every field, using the same keys and value forms that
     * valueFromJson parses, so the output can be fed back in.
     */
    public String toJsonStr(){
        JSONObject jsonObject = new JSONObject();
        try {
            // minRate, maxRate and the video size and fps leave the class only through this
            // method.
            jsonObject.put(KEY_CENTER_CONFIG_MINRATE, minRate.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_MAXRATE, maxRate.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_VIDEO_WIDTH, videoWidth.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_VIDEO_HEIGHT, videoHeight.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_VIDEO_FPS, videoFps.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_SAMPLE_RATE, audioSampleRate.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, audioBitRate.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_AGC_CONTROL, agcControl.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_AGC_TDBOV, agcTargetDBOV.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_AGC_COMPRESSION, agcCompression.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HIGH_PASS, highPass.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_PRE_AMPLIFIER, preAmplifier.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, preAmplifierLevel.getValue());
            // The chained getValue() writes the enum's own int code rather than its name, matching
            // the parseValue(int) call in valueFromJson.
            jsonObject.put(KEY_CENTER_CONFIG_ECHOCANCEL, echoCancel.getValue().getValue());
            jsonObject.put(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE,echoCancelFilterEnable.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, noiseSuppression.getValue().getValue());
            jsonObject.put(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL, noiseSuppressionLevel.getValue().getValue());
            jsonObject.put(KEY_CENTER_CONFIG_STEREO_ENABLE, stereoEnable.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_TEXTURE_ENABLE, textureEnable.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HIGHT_PROFILE, highProfile.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HW_ENCODE, hwEncode.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HW_DECODE, hwDecode.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_ENCODER_COLOR, encodeColor.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_DECODE_COLOR, decodeColor.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, hwEncoderFrameRate.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, hwEncoderKeyFrameInterval.getValue());
            // VideoBitrateMode is also written as its int code, which valueFromJson turns back
            // into a constant with the int overload of valueOf.
            jsonObject.put(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE, encodeBitRateMode.getValue().getValue());
            jsonObject.put(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER,useAudioRecoder.getValue());
            jsonObject.put(KEY_CENTER_CONFIG_AUDIO_SOURCE,audioSource.getValue());

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject.toString();
    }

    /**
     * Write-side view of a RongServerConfig: its setters replace the server value of one field
     * each, and valueFromJson drives them from a JSON string.
     */
    public static class RongServerConfigAdapter implements IRongConfigAdapter{
        private RongServerConfig serverConfig;

        /**
         * The adapter does not copy the config; every setter changes the fields of this same
         * instance.
         */
        public RongServerConfigAdapter(@NonNull RongServerConfig serverConfig) {
            this.serverConfig = serverConfig;
        }

        /**
         * The setters only call setServerValue and never touch the store. A value set through them
         * directly is lost on the next initWithDefault, while valueFromJson both sets and
         * persists.
         */
        @Override
        public void setMinRate(int minRate) {
            this.serverConfig.minRate.setServerValue(minRate);
        }

        @Override
        public void setMaxRate(int maxRate) {
            this.serverConfig.maxRate.setServerValue(maxRate);
        }

        @Override
        public void enableStereo(boolean enable) {
            this.serverConfig.stereoEnable.setServerValue(enable);
        }

        @Override
        public void setAudioSampleRate(int sampleRate) {
            this.serverConfig.audioSampleRate.setServerValue(sampleRate);
        }

        @Override
        public void setAudioBitrate(int audioBitrate) {
            this.serverConfig.audioBitRate.setServerValue(audioBitrate);
        }

        @Override
        public void setNoiseSuppression(RongRTCConfig.NSMode nsMode) {
            this.serverConfig.noiseSuppression.setServerValue(nsMode);
        }

        @Override
        public void setNoiseSuppressionLevel(RongRTCConfig.NSLevel nsLevel) {
            this.serverConfig.noiseSuppressionLevel.setServerValue(nsLevel);
        }

        @Override
        public void setEchoCancel(RongRTCConfig.AECMode aecMode) {
            this.serverConfig.echoCancel.setServerValue(aecMode);
        }

        @Override
        public void enableAGCControl(boolean enable) {
            this.serverConfig.agcControl.setServerValue(enable);
        }

        @Override
        public void enablePreAmplifier(boolean enable) {
            this.serverConfig.preAmplifier.setServerValue(enable);
        }

        @Override
        public void setPreAmplifierLevel(float preAmplifierLevel) {
            this.serverConfig.preAmplifierLevel.setServerValue(preAmplifierLevel);
        }

        @Override
        public void enableHardWareEncodeHighProfile(boolean enable) {
            this.serverConfig.highProfile.setServerValue(enable);
        }

        @Override
        public void enableHardWareEncode(boolean enable) {
            this.serverConfig.hwEncode.setServerValue(enable);
        }

        @Override
        public void enableHardWareDecode(boolean enable) {
            this.serverConfig.hwDecode.setServerValue(enable);
        }

        @Override
        public void enableHighPass(boolean enable) {
            this.serverConfig.highPass.setServerValue(enable);
        }

        @Override
        public void setHardWareEncodeColor(int format) {
            this.serverConfig.encodeColor.setServerValue(format);
        }

        @Override
        public void setHardWareDecodeColor(int format) {
            this.serverConfig.decodeColor.setServerValue(format);
        }

        @Override
        public void enableUseAudioRecoder(boolean enable) {
            this.serverConfig.useAudioRecoder.setServerValue(enable);
        }

        @Override
        public void setAudioSource(int audioSource) {
            this.serverConfig.audioSource.setServerValue(audioSource);
        }

        @Override
        public void setEncodeBitRateMode(@NonNull RongRTCConfig.VideoBitrateMode mode) {
            this.serverConfig.encodeBitRateMode.setServerValue(mode);
        }

        @Override
        public void setAGCTargetdbov(int value) {
            this.serverConfig.agcTargetDBOV.setServerValue(value);
        }

        @Override
        public void setAGCCompression(int value) {
            this.serverConfig.agcCompression.setServerValue(value);
        }

        @Override
        public void setVideoWidth(int videoWidth) {
            this.serverConfig.videoWidth.setServerValue(videoWidth);
        }

        @Override
        public void setVideoHeight(int videoHeight) {
            this.serverConfig.videoHeight.setServerValue(videoHeight);
        }

        @Override
        public void setVideoFPS(int videoFPS) {
            this.serverConfig.videoFps.setServerValue(videoFPS);
        }

        @Override
        public void setEchoFilter(boolean enable) {
            this.serverConfig.echoCancelFilterEnable.setServerValue(enable);
        }

        @Override
        public void setHardWareEncoderFrameRate(int frameRate) {
            this.serverConfig.hwEncoderFrameRate.setServerValue(frameRate);
        }

        @Override
        public void setHardWareEncoderKeyFrameInterval(int interval) {
            this.serverConfig.hwEncoderKeyFrameInterval.setServerValue(interval);
        }

        @Override
        public void enableVideoTextureEnable(boolean enable) {
            this.serverConfig.textureEnable.setServerValue(enable);
        }

        /**
         * Applies a server JSON object key by key. A key that is absent or JSON null leaves its
         * field and stored value as they were. Example: {"minRate":200} changes only minRate,
         * storing 200 under "minRate".
         */
        public void valueFromJson(String json) {
            // Set first, so the flag is true even when parsing below fails.
            this.serverConfig.serverConfiged = true;
            try {
                // An unparsable string throws JSONException here, and the catch below leaves every
                // field unchanged.
                JSONObject obj = new JSONObject(json);
                // isNull is true both for a missing key and for an explicit null, so null never
                // reaches the getters.
                if (!obj.isNull(KEY_CENTER_CONFIG_MINRATE)) {
                    // getInt coerces numeric strings and truncates decimals, so "200" and 200.7
                    // both give 200. A non-numeric value throws, which skips all remaining keys
                    // while keeping those already applied and stored.
                    int minRate = obj.getInt(KEY_CENTER_CONFIG_MINRATE);
                    setMinRate(minRate);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_MINRATE, minRate);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_MAXRATE)) {
                    int maxRate = obj.getInt(KEY_CENTER_CONFIG_MAXRATE);
                    setMaxRate(maxRate);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_MAXRATE, maxRate);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_VIDEO_WIDTH)){
                    int videoWidth = obj.getInt(KEY_CENTER_CONFIG_VIDEO_WIDTH);
                    setVideoWidth(videoWidth);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_VIDEO_WIDTH,videoWidth);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_VIDEO_HEIGHT)){
                    int videoHeight = obj.getInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT);
                    setVideoHeight(videoHeight);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT,videoHeight);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_VIDEO_FPS)){
                    int videoFps = obj.getInt(KEY_CENTER_CONFIG_VIDEO_FPS);
                    setVideoFPS(videoFps);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_VIDEO_FPS,videoFps);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_SAMPLE_RATE)) {
                    int sampleRate = obj.getInt(KEY_CENTER_CONFIG_SAMPLE_RATE);
                    // Some blocks store the value before setting it and others after. Both happen
                    // before the next key is read, so the order has no visible effect.
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_SAMPLE_RATE, sampleRate);
                    setAudioSampleRate(sampleRate);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_AUDIO_BIT_RATE)) {
                    int bitrate = obj.getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, bitrate);
                    setAudioBitrate(bitrate);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_AGC_CONTROL)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_AGC_CONTROL);
                    enableAGCControl(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_AGC_CONTROL, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_AGC_TDBOV)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_AGC_TDBOV);
                    setAGCTargetdbov(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_AGC_TDBOV, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_AGC_COMPRESSION)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION);
                    setAGCCompression(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_AGC_COMPRESSION, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_PRE_AMPLIFIER);
                    enablePreAmplifier(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL)) {
                    // The double is narrowed to float because the field and its stored form are
                    // both float; 1.5 becomes 1.5f.
                    float value = (float) obj.getDouble(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL);
                    this.serverConfig.preferenceUtils.putFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, value);
                    setPreAmplifierLevel(value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_ECHOCANCEL)) {
                    // The server sends the int code; parseValue maps it to a constant, and its
                    // name() is stored so that initWithDefaultAudio's valueOf(String) can read it
                    // back.
                    RongRTCConfig.AECMode mode = RongRTCConfig.AECMode.parseValue(obj.getInt(KEY_CENTER_CONFIG_ECHOCANCEL));
                    setEchoCancel(mode);
                    this.serverConfig.preferenceUtils.putString(KEY_CENTER_CONFIG_ECHOCANCEL, mode.name());
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HIGH_PASS)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_HIGH_PASS);
                    enableHighPass(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_HIGH_PASS, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE);
                    setEchoFilter(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION)) {
                    // Noise mode and level follow the same path: an int from the server becomes a
                    // constant through parseValue and is stored by name.
                    RongRTCConfig.NSMode mode = RongRTCConfig.NSMode.parseValue(obj.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION));
                    this.serverConfig.preferenceUtils.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, mode.name());
                    setNoiseSuppression(mode);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL)) {
                    RongRTCConfig.NSLevel level = RongRTCConfig.NSLevel.parseValue(obj.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL));
                    this.serverConfig.preferenceUtils.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL, level.name());
                    setNoiseSuppressionLevel(level);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_STEREO_ENABLE)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_STEREO_ENABLE);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_STEREO_ENABLE, enable);
                    enableStereo(enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_TEXTURE_ENABLE)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_TEXTURE_ENABLE);
                    enableVideoTextureEnable(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HIGHT_PROFILE)){
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_HIGHT_PROFILE);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_HIGHT_PROFILE,enable);
                    enableHardWareEncodeHighProfile(enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HW_ENCODE)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_HW_ENCODE);
                    enableHardWareEncode(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_HW_ENCODE, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HW_DECODE)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_HW_DECODE);
                    enableHardWareDecode(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_HW_DECODE, enable);
                }
                // Colour formats are stored as the raw ints received, with no mapping.
                if (!obj.isNull(KEY_CENTER_CONFIG_ENCODER_COLOR)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_ENCODER_COLOR);
                    setHardWareEncodeColor(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_ENCODER_COLOR, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_DECODE_COLOR)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_DECODE_COLOR);
                    setHardWareDecodeColor(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_DECODE_COLOR, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE);
                    setHardWareEncoderFrameRate(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL)) {
                    int value = obj.getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL);
                    setHardWareEncoderKeyFrameInterval(value);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, value);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE)){
                    // Uses the int overload of valueOf, while initWithDefault uses the String one
                    // on the stored name.
                    RongRTCConfig.VideoBitrateMode mode = RongRTCConfig.VideoBitrateMode.valueOf(obj.getInt(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE));
                    setEncodeBitRateMode(mode);
                    this.serverConfig.preferenceUtils.putString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE,mode.name());
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER)) {
                    boolean enable = obj.getBoolean(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER);
                    enableUseAudioRecoder(enable);
                    this.serverConfig.preferenceUtils.putBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER, enable);
                }
                if (!obj.isNull(KEY_CENTER_CONFIG_AUDIO_SOURCE)) {
                    // Any int is accepted and stored as the recording source.
                    int audioSource = obj.getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE);
                    setAudioSource(audioSource);
                    this.serverConfig.preferenceUtils.putInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, audioSource);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Log.e(TAG, "valueFromJson: " + e.toString());
            }
        }
    }

}
