/*
 * Bridges a JSON configuration string and the key/value store that holds audio and video settings
 * for a session. saveConfig parses the JSON and copies each recognised, non-null field into the
 * RongRTCSessionManager it is given. Numeric enum codes are turned into constant names before they
 * are stored. The static getters read those entries back from RongRTCSessionManager.getInstance(),
 * passing a built-in default for each key. So enum settings are ints in the JSON, names in the
 * store, and constants out of the getters, and saved values reach the getters only when the
 * manager passed to saveConfig is that same instance.
 */
package cn.rongcloud.rtc.center.config;

import android.media.MediaRecorder;
import android.util.Log;

import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import org.json.JSONException;
import org.json.JSONObject;

public class RCServerConfig {

    private static final String TAG = "RCServerConfig";
    /**
     * Each key is both the JSON field name that saveConfig reads and the storage key in the
     * session manager. Renaming a key changes the expected JSON and the stored entry together.
     */
    static final String KEY_CENTER_CONFIG_MINRATE = "minRate"; // 视频最小码率
    static final String KEY_CENTER_CONFIG_MAXRATE = "maxRate"; // 视频码率
    static final String KEY_CENTER_CONFIG_VIDEO_WIDTH = "videoWidth"; // 视频宽
    static final String KEY_CENTER_CONFIG_VIDEO_HEIGHT = "videoHeight"; // 视频高
    static final String KEY_CENTER_CONFIG_VIDEO_FPS = "videoFps"; // 视频fps
    // 音频参数等
    static final String KEY_CENTER_CONFIG_SAMPLE_RATE = "audioSampleRate"; // 音频采样率
    static final String KEY_CENTER_CONFIG_AUDIO_BIT_RATE = "audioBitRate"; // 音频bit率
    static final String KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE =
            "audioCodecType"; // 音频编解码格式 RCRTCParamsType.AudioCodecType
    static final String KEY_CENTER_CONFIG_AGC_CONTROL = "agcControl"; // 自动增益控制开关
    static final String KEY_CENTER_CONFIG_AGC_TDBOV = "agcTargetDBOV"; // 自动增益的TargetDBOV
    static final String KEY_CENTER_CONFIG_AGC_COMPRESSION = "agcCompression"; // 自动增益压缩
    static final String KEY_CENTER_CONFIG_HIGH_PASS = "highPass"; // 高通滤波
    static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER = "preAmplifier"; // 前置放大
    static final String KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL = "preAmplifierLevel"; // 前置放大级别
    static final String KEY_CENTER_CONFIG_ECHOCANCEL =
            "echoCancel"; // 回声消除模式 RCRTCParamsType.AECMode
    static final String KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE =
            "echoCancelFilterEnable"; // aec滤波 是否开启
    static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION =
            "noiseSuppression"; // 噪声抑制模式 RCRTCParamsType.NSMode
    static final String KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL =
            "noiseSuppressionLevel"; // 噪声抑制级别 RCRTCParamsType.NSLevel
    static final String KEY_CENTER_CONFIG_AUDIO_SOURCE = "audioSource"; // 音频采集源类型
    static final String KEY_CENTER_CONFIG_STEREO_ENABLE = "stereoEnable"; // 是否开启立体声模式
    static final String KEY_CENTER_CONFIG_USE_AUDIO_RECORDER =
            "useAudioRecorder"; // 是否使用AudioRecord采集

    // 硬件编码参数
    static final String KEY_CENTER_CONFIG_TEXTURE_ENABLE = "textureEnable"; // 渲染模式
    static final String KEY_CENTER_CONFIG_HIGHT_PROFILE = "highProfile"; // 更高类型
    static final String KEY_CENTER_CONFIG_HW_ENCODE = "hwEncode"; // 硬件编码开关
    static final String KEY_CENTER_CONFIG_HW_DECODE = "hwDecode"; // 硬件解码开关
    static final String KEY_CENTER_CONFIG_ENCODER_COLOR = "encodeColor"; // 硬件编码格式
    static final String KEY_CENTER_CONFIG_DECODE_COLOR = "decodeColor"; // 硬件解码格式
    static final String KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE = "hwEncoderFrameRate"; // 硬件编码帧率
    static final String KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL =
            "hwEncoderKeyFrameInterval"; // 硬件编码关键帧间隔,默认100
    static final String KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE = "encodeBitRateMode"; // 硬件编码模式

    /**
     * 48000 is the default handed to getInt for this read. saveConfig stores this key as the plain
     * int taken from the JSON, with no range check.
     */
    public static int getAudioSampleRate() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_SAMPLE_RATE, 48000);
    }

    /**
     * Defaults to true. saveConfig replaces it only when the JSON holds a non-null agcControl that
     * getBoolean accepts.
     */
    public static boolean isAGCControl() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_AGC_CONTROL, true);
    }

    /**
     * The default -3 is passed straight through, and any int that saveConfig stores replaces it
     * unchecked.
     */
    public static int getAGCTargetdbov() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AGC_TDBOV, -3);
    }

    public static boolean isHighPass() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HIGH_PASS, true);
    }

    public static int getAGCCompression() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION, 9);
    }

    public static boolean isPreAmplifier() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, true);
    }

    /**
     * Read as a float because saveConfig narrows the JSON double with a float cast. For example,
     * 1.5 in the JSON comes back as 1.5f, and 1.0f is the default.
     */
    public static float getPreAmplifierLevel() {
        return RongRTCSessionManager.getInstance().getFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, 1.0f);
    }

    /**
     * The store holds the constant's name, not its numeric code, and valueOf turns that name back
     * into an NSMode. The default is NS_MODE0's name. A stored string that matches no constant
     * makes Enum.valueOf throw IllegalArgumentException.
     */
    public static RCRTCParamsType.NSMode getNoiseSuppression() {
        return RCRTCParamsType.NSMode.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, RCRTCParamsType.NSMode.NS_MODE0.name()));
    }

    /**
     * Same name round trip as getNoiseSuppression, with NS_MODERATE as the default.
     */
    public static RCRTCParamsType.NSLevel getNoiseSuppressionLevel() {
        return RCRTCParamsType.NSLevel.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL, RCRTCParamsType.NSLevel.NS_MODERATE.name()));
    }

    /**
     * saveConfig stores the name that AECMode.parseValue produces from the JSON int. AEC_MODE2's
     * name is the default.
     */
    public static RCRTCParamsType.AECMode getEchoCancel() {
        return RCRTCParamsType.AECMode.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_ECHOCANCEL, RCRTCParamsType.AECMode.AEC_MODE2.name()));
    }

    public static boolean isEchoCancelFilterEnable() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE, false);
    }

    public static boolean isStereo() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_STEREO_ENABLE, true);
    }

    /**
     * The default is 32, and saveConfig copies the JSON int unchanged.
     */
    public static int getAudioBitRate() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, 32);
    }

    public static boolean isHighProfile() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HIGHT_PROFILE, false);
    }

    public static boolean isHardWareEncode() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HW_ENCODE, true);
    }

    public static boolean isHardWareDecode() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_HW_DECODE, true);
    }

    /**
     * Encode and decode colour formats are raw ints with a default of 0. Nothing here maps them to
     * named formats.
     */
    public static int getEncodeColor() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_ENCODER_COLOR, 0);
    }

    public static int getDecodeColor() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_DECODE_COLOR, 0);
    }

    /**
     * Reads the name that saveConfig wrote after converting the JSON int through
     * VideoBitrateMode.valueOf(int). CBR's name is the default.
     */
    public static RCRTCParamsType.VideoBitrateMode getEnCodeBitRateMode() {
        return RCRTCParamsType.VideoBitrateMode.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE, RCRTCParamsType.VideoBitrateMode.CBR.name()));
    }

    public static boolean isUseAudioRecoder() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER, true);
    }

    /**
     * Defaults to the platform constant MediaRecorder.AudioSource.VOICE_COMMUNICATION. A stored
     * value is the raw int from the JSON.
     */
    public static int getAudioSource() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, MediaRecorder.AudioSource.VOICE_COMMUNICATION);
    }

    public static boolean isTextureEnable() {
        return RongRTCSessionManager.getInstance().getBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, true);
    }

    /**
     * Defaults to 30, and saveConfig copies the JSON int unchanged.
     */
    public static int getHardWareEncoderFrameRate() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, 30);
    }

    public static int getHardWareEncoderKeyFrameInterval() {
        return RongRTCSessionManager.getInstance().getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, 100);
    }

    /**
     * Unlike the other enum settings, saveConfig stores this value verbatim from a JSON string. It
     * must already equal an AudioCodecType constant name, such as OPUS, for valueOf to succeed
     * here.
     */
    public static RCRTCParamsType.AudioCodecType getAudioCodecType() {
        return RCRTCParamsType.AudioCodecType.valueOf(RongRTCSessionManager.getInstance().getString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE, RCRTCParamsType.AudioCodecType.OPUS.name()));
    }

    /**
     * Applies a partial update: a key that is absent or JSON null makes isNull true and leaves any
     * stored value untouched. Example: {"agcControl":false,"minRate":null} writes only
     * agcControl=false. Every put shares one try block, so a type error on one field (say
     * "highPass":"x" failing getBoolean) stops all later fields. Fields written before that error
     * stay written.
     */
    public static void saveConfig(RongRTCSessionManager manager, String value) {
        try {
            // Text that does not parse as a JSON object throws here, before any put, so nothing is
            // stored.
            JSONObject jsonObject = new JSONObject(value);
            // These five video keys are stored here, but this class has no getters for them.
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_MINRATE)) {
                manager.putInt(KEY_CENTER_CONFIG_MINRATE, jsonObject.getInt(KEY_CENTER_CONFIG_MINRATE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_MAXRATE)) {
                manager.putInt(KEY_CENTER_CONFIG_MAXRATE, jsonObject.getInt(KEY_CENTER_CONFIG_MAXRATE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_WIDTH)) {
                manager.putInt(KEY_CENTER_CONFIG_VIDEO_WIDTH, jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_WIDTH));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_HEIGHT)) {
                manager.putInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT, jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_HEIGHT));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_VIDEO_FPS)) {
                manager.putInt(KEY_CENTER_CONFIG_VIDEO_FPS, jsonObject.getInt(KEY_CENTER_CONFIG_VIDEO_FPS));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_SAMPLE_RATE)) {
                manager.putInt(KEY_CENTER_CONFIG_SAMPLE_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_SAMPLE_RATE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_BIT_RATE)) {
                manager.putInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_AUDIO_BIT_RATE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_CONTROL)) {
                manager.putBool(KEY_CENTER_CONFIG_AGC_CONTROL, jsonObject.getBoolean(KEY_CENTER_CONFIG_AGC_CONTROL));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_TDBOV)) {
                manager.putInt(KEY_CENTER_CONFIG_AGC_TDBOV, jsonObject.getInt(KEY_CENTER_CONFIG_AGC_TDBOV));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AGC_COMPRESSION)) {
                manager.putInt(KEY_CENTER_CONFIG_AGC_COMPRESSION, jsonObject.getInt(KEY_CENTER_CONFIG_AGC_COMPRESSION));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER)) {
                manager.putBool(KEY_CENTER_CONFIG_PRE_AMPLIFIER, jsonObject.getBoolean(KEY_CENTER_CONFIG_PRE_AMPLIFIER));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL)) {
                // JSON numbers come back as double. The cast matches the getFloat read in
                // getPreAmplifierLevel.
                manager.putFloat(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL, (float) jsonObject.getDouble(KEY_CENTER_CONFIG_PRE_AMPLIFIER_LEVEL));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_ECHOCANCEL)) {
                // The JSON carries a numeric mode that parseValue maps to an AECMode. Only the
                // constant's name is stored, and getEchoCancel later feeds it to valueOf.
                manager.putString(KEY_CENTER_CONFIG_ECHOCANCEL, RCRTCParamsType.AECMode.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_ECHOCANCEL)).name());
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HIGH_PASS)) {
                manager.putBool(KEY_CENTER_CONFIG_HIGH_PASS, jsonObject.getBoolean(KEY_CENTER_CONFIG_HIGH_PASS));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE)) {
                manager.putBool(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_ECHO_CANCEL_FILTER_ENABLE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION)) {
                // Noise suppression mode and level follow the same int-to-name conversion as
                // echoCancel, through their own parseValue methods.
                manager.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION, RCRTCParamsType.NSMode.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION)).name());
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL)) {
                manager.putString(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL, RCRTCParamsType.NSLevel.parseValue(jsonObject.getInt(KEY_CENTER_CONFIG_NOISE_SUPPRESSION_LEVEL)).name());
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_STEREO_ENABLE)) {
                manager.putBool(KEY_CENTER_CONFIG_STEREO_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_STEREO_ENABLE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_TEXTURE_ENABLE)) {
                manager.putBool(KEY_CENTER_CONFIG_TEXTURE_ENABLE, jsonObject.getBoolean(KEY_CENTER_CONFIG_TEXTURE_ENABLE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HIGHT_PROFILE)) {
                manager.putBool(KEY_CENTER_CONFIG_HIGHT_PROFILE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HIGHT_PROFILE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODE)) {
                manager.putBool(KEY_CENTER_CONFIG_HW_ENCODE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HW_ENCODE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HW_DECODE)) {
                manager.putBool(KEY_CENTER_CONFIG_HW_DECODE, jsonObject.getBoolean(KEY_CENTER_CONFIG_HW_DECODE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_ENCODER_COLOR)) {
                manager.putInt(KEY_CENTER_CONFIG_ENCODER_COLOR, jsonObject.getInt(KEY_CENTER_CONFIG_ENCODER_COLOR));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_DECODE_COLOR)) {
                manager.putInt(KEY_CENTER_CONFIG_DECODE_COLOR, jsonObject.getInt(KEY_CENTER_CONFIG_DECODE_COLOR));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE)) {
                manager.putInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE, jsonObject.getInt(KEY_CENTER_CONFIG_HW_ENCODER_FRAME_RATE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL)) {
                manager.putInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL, jsonObject.getInt(KEY_CENTER_CONFIG_HW_ENCODER_KEY_FRAME_INTERVAL));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE)) {
                // Converts through an int-taking valueOf overload on VideoBitrateMode rather than
                // parseValue. The stored result is again the constant's name.
                manager.putString(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE, RCRTCParamsType.VideoBitrateMode.valueOf(jsonObject.getInt(KEY_CENTER_CONFIG_ENCODE_BITRATE_MODE)).name());
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER)) {
                manager.putBool(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER, jsonObject.getBoolean(KEY_CENTER_CONFIG_USE_AUDIO_RECORDER));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_SOURCE)) {
                manager.putInt(KEY_CENTER_CONFIG_AUDIO_SOURCE, jsonObject.getInt(KEY_CENTER_CONFIG_AUDIO_SOURCE));
            }
            if (!jsonObject.isNull(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE)) {
                // Stored without conversion. See getAudioCodecType for why this string must be a
                // constant name.
                manager.putString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE, jsonObject.getString(KEY_CENTER_CONFIG_AUDIO_CODEC_TYPE));
            }
        } catch (JSONException e) {
            // The exception is printed and logged, then swallowed, so callers get no signal that
            // the config was only partly applied or not applied at all.
            e.printStackTrace();
            Log.e(TAG, "valueFromJson: " + e.toString());
        }
    }
}
