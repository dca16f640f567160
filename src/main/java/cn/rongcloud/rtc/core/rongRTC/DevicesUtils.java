/*
 * Holds process-wide audio and video settings in static fields, with plain getters and setters
 * that any caller reads or changes without locking. The audio play mode is the one field that
 * feeds derived values: getAudioMode, getAudioTrackContentType and getAudioTrackUsage each map the
 * current mode to an Android constant. Because every field is static, a setter called anywhere
 * changes the value every later getter sees.
 */
package cn.rongcloud.rtc.core.rongRTC;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;

import cn.rongcloud.rtc.base.RCRTCParamsType;

import java.util.HashMap;
import java.util.Map;

@Deprecated
public class DevicesUtils {

    /**
     * Defaults to SPEECH, so until setPlayMode is called the derived audio values take their
     * speech or voice-communication branches.
     */
    private static AudioPlayMode mode = AudioPlayMode.SPEECH;

    public enum AudioPlayMode {
        MUSIC,
        SPEECH;
    }

    // Encoder high profile switch, disabled by default
    private static boolean s_highProfile = false;

    /**
     * Encoder and decoder colour values start at 0 and are only stored and returned here; nothing
     * in this class interprets them.
     */
    private static int s_enCodeColor = 0;
    private static int s_deCodeColor = 0;
    private static RCRTCParamsType.VideoBitrateMode s_enCodeBitrateMode =
            RCRTCParamsType.VideoBitrateMode.CBR;


    private static boolean s_isTexture = true;

    // Whether to use audio recoder
    private static boolean s_useAudioRecoder = true;

    // Audio source, sampling rate and number of channels
    private static int s_audioSource = 7;
    /**
     * 48000 and mono stay the defaults until setAudioSampleRate or setAudioStereo replace them;
     * the setters store any value as given.
     */
    private static int s_audioSampleRate = 48000;
    private static boolean s_isAudioStereo = false;

    // Audio bit rate
    private static int s_audioBitRate = 30;

    // User customized camera parameters
    private static Map<String, String> s_mUserCustomizedCameraParameter = new HashMap<>();

    public static void setPlayMode(AudioPlayMode mode) {
        DevicesUtils.mode = mode;
    }

    public static AudioPlayMode getAudioPlayMode() {
        return mode;
    }

    /**
     * Starts from MODE_NORMAL and changes only for MUSIC, where it returns
     * AudioManager.STREAM_MUSIC; SPEECH falls to the default branch and keeps MODE_NORMAL.
     */
    public static int getAudioMode() {
        int audioMode = AudioManager.MODE_NORMAL;
        switch (mode) {
            case MUSIC:
                audioMode = AudioManager.STREAM_MUSIC;
                break;
            default:
                break;
        }
        return audioMode;
    }

    /**
     * SPEECH yields CONTENT_TYPE_SPEECH through the default branch; only MUSIC switches to
     * CONTENT_TYPE_MUSIC.
     */
    public static int getAudioTrackContentType() {
        int contentType = AudioAttributes.CONTENT_TYPE_SPEECH;
        switch (mode) {
            case MUSIC:
                contentType = AudioAttributes.CONTENT_TYPE_MUSIC;
                break;
            default:
                break;
        }
        return contentType;
    }

    public static int getAudioTrackUsage() {
        // On API levels below LOLLIPOP the mode is ignored and USAGE_UNKNOWN is returned; from
        // LOLLIPOP on, MUSIC maps to USAGE_MEDIA and any other mode to USAGE_VOICE_COMMUNICATION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mode == AudioPlayMode.MUSIC) {
                return AudioAttributes.USAGE_MEDIA;
            } else {
                return AudioAttributes.USAGE_VOICE_COMMUNICATION;
            }
        } else {
            return AudioAttributes.USAGE_UNKNOWN;
        }
    }

    public static int getAudioSampleRate() {
        return s_audioSampleRate;
    }

    public static void setAudioSampleRate(int sampleRate) {
        s_audioSampleRate = sampleRate;
    }

    public static boolean getAudioStereo() {
        return s_isAudioStereo;
    }

    public static void setAudioStereo(boolean isStereo) {
        s_isAudioStereo = isStereo;
    }

    public static int getAudioBitRate() {
        return s_audioBitRate;
    }

    public static void setAudioBitRate(int bitRate) {
        s_audioBitRate = bitRate;
    }

    public static boolean isHighProfile() {
        return s_highProfile;
    }

    public static void setHighProfile(boolean highProfile) {
        s_highProfile = highProfile;
    }

    public static int getHardWareEecodeColor() {
        return s_enCodeColor;
    }

    public static void setEnCodeColor(int color) {
        s_enCodeColor = color;
    }

    public static int getDeCodeColor() {
        return s_deCodeColor;
    }

    public static void setDeCodeColor(int color) {
        s_deCodeColor = color;
    }

    public static boolean isTexture() {
        return s_isTexture;
    }

    public static void setTexture(boolean state) {
        s_isTexture = state;
    }

    public static boolean isUseAudioRecoder() {
        return s_useAudioRecoder;
    }

    public static void setUseAudioRecoder(boolean state) {
        s_useAudioRecoder = state;
    }

    public static int getAudioSource() {
        return s_audioSource;
    }

    public static void setAudioSource(int state) {
        s_audioSource = state;
    }


    /**
     * Returns the stored map object itself, so a caller that edits it changes the shared
     * parameters; after setCustomizedCameraParameter(null) this returns null.
     */
    public static Map<String, String> getCustomizedCameraParameter() {
        return s_mUserCustomizedCameraParameter;
    }

    public static void setCustomizedCameraParameter(Map<String, String> map) {
        s_mUserCustomizedCameraParameter = map;
    }

    public static RCRTCParamsType.VideoBitrateMode getEnCodeBitRateMode() {
        return s_enCodeBitrateMode;
    }

    public static void setEnCodeBitRateMode(RCRTCParamsType.VideoBitrateMode mode) {
        s_enCodeBitrateMode = mode;
    }
}
