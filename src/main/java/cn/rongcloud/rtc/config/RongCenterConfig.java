/*
 * Holds the RTC settings in one object: values inherited from RongServerConfig plus local fields
 * such as resolution, codec, orientations, audio-only mode and camera parameters. initWithDefault
 * sets the defaults, both from the constructor and again on reset. Callers change values through
 * the nested RongLocalConfigAdapter from getLocalConfig, which assigns the plain fields directly
 * and sends inherited ones to setLocalValue; getServerConfig returns a RongServerConfigAdapter
 * built on the same object. The getters and the three formatting methods read the current state,
 * so they show whatever the adapters last wrote.
 */
package cn.rongcloud.rtc.config;

import android.content.Context;

import androidx.annotation.NonNull;

import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RongCenterConfig extends RongServerConfig {
    private static final String TAG = "RongCenterConfig";
    /**
     * These fields sit beside the inherited ones; RongLocalConfigAdapter writes them, and the
     * getters and formatting methods read them.
     */
    private RCRTCParamsType.RCRTCVideoResolution videoResolution;
    private RCRTCParamsType.RCRTCVideoFps videoFps;
    private RongRTCConfig.RongRTCVideoCodecs videoCodecs;
    private boolean enableTinyStream;
    /**
     * Orientations are stored exactly as passed, with no range check; the frame orientation starts
     * at -1 while the camera one starts at 0.
     */
    private int cameraDisplayOrientation;
    private int frameOrientation;
    private boolean isAudioOnly;
    /**
     * Handed out live by getmUserCustomizedCameraParameter; initWithDefault puts a fresh HashMap
     * here, so a reference taken before a reset stops following the config.
     */
    protected Map<String, String> customizedCameraParameter;
    /**
     * Both adapters are rebuilt on every initWithDefault call, so the getters return new instances
     * after a reset, while older instances keep writing into this same object.
     */
    private RongLocalConfigAdapter localConfig;
    private RongServerConfigAdapter serverConfig;
    private RongRTCConfig.AudioScenario audioEffectMode;
    private boolean enableAutoReconnect;
    private boolean isSelfCertificate;
    private boolean isMicrophoneEnabled;

    /**
     * The subclass fields have no initializers, so this initWithDefault call after super(...) is
     * what gives them their starting values.
     */
    public RongCenterConfig(Context context, RongRTCSessionManager manager) {
        super(context, manager);
        initWithDefault();
    }


    /**
     * Resets the inherited values through super.initWithDefault first, then the local ones:
     * RESOLUTION_480_640, Fps_15, H264, AudioScenario.DEFAULT, with tiny stream, auto reconnect
     * and microphone on and audio-only and self-certificate off.
     */
    @Override
    protected void initWithDefault() {
        super.initWithDefault();
        videoResolution = RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_480_640;
        videoFps = RCRTCParamsType.RCRTCVideoFps.Fps_15;
        videoCodecs = RongRTCConfig.RongRTCVideoCodecs.H264;
        enableTinyStream = true;
        cameraDisplayOrientation = 0;
        frameOrientation = -1;
        isAudioOnly = false;
        audioEffectMode = RongRTCConfig.AudioScenario.DEFAULT;
        customizedCameraParameter = new HashMap<>();
        localConfig = new RongLocalConfigAdapter(this);
        serverConfig = new RongServerConfigAdapter(this);
        enableAutoReconnect = true;
        isSelfCertificate = false;
        isMicrophoneEnabled = true;
    }


    /**
     * Typed as the interface so callers reach only the setters; after a full reset this returns a
     * different object.
     */
    public IRongConfigLocalAdapter getLocalConfig() {
        return localConfig;
    }

    public RongRTCConfig.AudioScenario getAudioEffectMode() {
        return audioEffectMode;
    }

    public IRongConfigAdapter getServerConfig() {
        return serverConfig;
    }

    public RongRTCConfig.RongRTCVideoCodecs getVideoCodecs() {
        return videoCodecs;
    }

    public boolean isEnableTinyStream() {
        return enableTinyStream;
    }

    public int getCameraDisplayOrientation() {
        return cameraDisplayOrientation;
    }

    public int getFrameOrientation() {
        return frameOrientation;
    }

    public RCRTCParamsType.RCRTCVideoResolution getVideoResolution() {
        return videoResolution;
    }

    public RCRTCParamsType.RCRTCVideoFps getVideoFps() {
        return videoFps;
    }

    public boolean isAudioOnly() {
        return isAudioOnly;
    }

    /**
     * Returns the live map, not a copy, so a caller's edits go straight into the config and appear
     * in the formatting output.
     */
    public Map<String, String> getmUserCustomizedCameraParameter() {
        return customizedCameraParameter;
    }

    public boolean isEnableAutoReconnect() {
        return enableAutoReconnect;
    }

    public boolean isSelfCertificate() {
        return isSelfCertificate;
    }

    public boolean isMicrophoneEnabled() {
        return isMicrophoneEnabled;
    }

    /**
     * Lists every setting as name and value pairs joined by semicolons, with booleans as
     * true/false and enums through their toString; fps appears twice, as the number from getFps
     * and as the enum under videoFrame.
     */
    @NonNull
    @Override
    public String toString() {
        return "RTCConfig: " +
                "minRate: " + minRate.getValue() +
                ";maxRate: " + maxRate.getValue() +
                ";videoWidth: " + videoWidth.getValue() +
                ";videoHeight: " + videoHeight.getValue() +
                ";videoFps: " + videoFps.getFps() +
                ";audioSampleRate: " + audioSampleRate.getValue() +
                ";audioBitRate: " + audioBitRate.getValue() +
                ";agcControl: " + agcControl.getValue() +
                ";agcTargetDBOV: " + agcTargetDBOV.getValue() +
                ";agcCompression: " + agcCompression.getValue() +
                ";highPass: " + highPass.getValue() +
                ";preAmplifier: " + preAmplifier.getValue() +
                ";preAmplifierLevel: " + preAmplifierLevel.getValue() +
                ";echoCancel: " + echoCancel.getValue() +
                ";echoCancelFilterEnable: " + echoCancelFilterEnable.getValue() +
                ";noiseSuppression: " + noiseSuppression.getValue() +
                ";noiseSuppressionLevel: " + noiseSuppressionLevel.getValue() +
                ";stereoEnable: " + stereoEnable.getValue() +
                ";textureEnable: " + textureEnable.getValue() +
                ";highProfile: " + highProfile.getValue() +
                ";hwEncode: " + hwEncode.getValue() +
                ";hwDecode: " + hwDecode.getValue() +
                ";encodeColor: " + encodeColor.getValue() +
                ";decodeColor: " + decodeColor.getValue() +
                ";hwEncoderFrameRate: " + hwEncoderFrameRate.getValue() +
                ";hwEncoderKeyFrameInterval: " + hwEncoderKeyFrameInterval.getValue() +
                ";encodeBitRateMode: " + encodeBitRateMode.getValue() +
                ";useAudioRecoder: " + useAudioRecoder.getValue() +
                ";audioSource: " + audioSource.getValue() +
                ";videoResolution: " + this.videoResolution +
                ";videoFrame: " + this.videoFps +
                ";videoCodecs: " + this.videoCodecs +
                ";enableTinyStream: " + enableTinyStream +
                ";cameraDisplayOrientation: " + cameraDisplayOrientation +
                ";frameOrientation: " + frameOrientation +
                ";isAudioOnly: " + isAudioOnly +
                ";customizedCameraParameter:" + customizedCameraParameter +
                ";enableAutoReconnect: " + enableAutoReconnect +
                ";audioEFCTMode:" + audioEffectMode +
                ";isSelfCertificate: " + isSelfCertificate +
                "isMicrophoneEnabled: " + isMicrophoneEnabled;
    }

    /**
     * Keys keep the colon and space used in toString, for example "minRate: ", and the result is
     * pretty-printed with four-space indents. Unlike toString, it has no audio scenario or
     * microphone entry. If org.json throws JSONException, for instance for a non-finite number,
     * the stack trace is printed and null comes back, so callers must handle null.
     */
    public String toJsonString() {
        JSONObject object = new JSONObject();
        try {
            object.put("minRate: ", minRate.getValue());
            object.put("maxRate: ", maxRate.getValue());
            object.put("videoWidth: ", videoWidth.getValue());
            object.put("videoHeight: ", videoHeight.getValue());
            object.put("videoFps: ", videoFps.getFps());
            object.put("audioSampleRate: ", audioSampleRate.getValue());
            object.put("audioBitRate: ", audioBitRate.getValue());
            object.put("agcControl: ", agcControl.getValue());
            object.put("agcTargetDBOV: ", agcTargetDBOV.getValue());
            object.put("agcCompression: ", agcCompression.getValue());
            object.put("highPass: ", highPass.getValue());
            object.put("preAmplifier: ", preAmplifier.getValue());
            object.put("preAmplifierLevel: ", preAmplifierLevel.getValue());
            object.put("echoCancel: ", echoCancel.getValue());
            object.put("echoCancelFilterEnable: ", echoCancelFilterEnable.getValue());
            object.put("noiseSuppression: ", noiseSuppression.getValue());
            object.put("noiseSuppressionLevel: ", noiseSuppressionLevel.getValue());
            object.put("stereoEnable: ", stereoEnable.getValue());
            object.put("textureEnable: ", textureEnable.getValue());
            object.put("highProfile: ", highProfile.getValue());
            object.put("hwEncode: ", hwEncode.getValue());
            object.put("hwDecode: ", hwDecode.getValue());
            object.put("encodeColor: ", encodeColor.getValue());
            object.put("decodeColor: ", decodeColor.getValue());
            object.put("hwEncoderFrameRate: ", hwEncoderFrameRate.getValue());
            object.put("hwEncoderKeyFrameInterval: ", hwEncoderKeyFrameInterval.getValue());
            object.put("encodeBitRateMode: ", encodeBitRateMode.getValue());
            object.put("useAudioRecoder: ", useAudioRecoder.getValue());
            object.put("audioSource: ", audioSource.getValue());
            object.put("videoResolution: ", this.videoResolution);
            object.put("videoFrame: ", this.videoFps);
            object.put("videoCodecs: ", this.videoCodecs);
            object.put("enableTinyStream: ", enableTinyStream);
            object.put("cameraDisplayOrientation: ", cameraDisplayOrientation);
            object.put("frameOrientation: ", frameOrientation);
            object.put("isAudioOnly: ", isAudioOnly);
            object.put("customizedCameraParameter:", customizedCameraParameter);
            object.put("enableAutoReconnect: ", enableAutoReconnect);
            object.put("isSelfCertificate: ", isSelfCertificate);
            return object.toString(4);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * One-line form for logs: booleans become 1 or 0, and the AEC, noise suppression, noise level
     * and bitrate mode enums print their getValue codes instead of names. With AGC on and high
     * pass off, the text holds "agcControl:1" and later "highPass:0". Resolution and codec still
     * print through toString, and the microphone flag stays true/false.
     */
    public String formatLogString() {
        return "{minRate:" + minRate.getValue() +
                ";maxRate:" + maxRate.getValue() +
                ";videoWidth:" + videoWidth.getValue() +
                ";videoHeight:" + videoHeight.getValue() +
                ";videoFps:" + videoFps.getFps() +
                ";audioSampleRate:" + audioSampleRate.getValue() +
                ";audioBitRate:" + audioBitRate.getValue() +
                ";agcControl:" + (agcControl.getValue() ? 1 : 0) +
                ";agcTargetDBOV:" + agcTargetDBOV.getValue() +
                ";agcCompression:" + agcCompression.getValue() +
                ";highPass:" + (highPass.getValue() ? 1 : 0) +
                ";preAmplifier:" + (preAmplifier.getValue() ? 1 : 0) +
                ";preAmplifierLevel:" + preAmplifierLevel.getValue() +
                ";echoCancel:" + echoCancel.getValue().getValue() +
                ";echoCancelFilterEnable:" + (echoCancelFilterEnable.getValue() ? 1 : 0) +
                ";noiseSuppression:" + noiseSuppression.getValue().getValue() +
                ";noiseSuppressionLevel:" + noiseSuppressionLevel.getValue().getValue() +
                ";stereo:" + (stereoEnable.getValue() ? 1 : 0) +
                ";texture:" + (textureEnable.getValue() ? 1 : 0) +
                ";highProfile:" + (highProfile.getValue() ? 1 : 0) +
                ";hwEncode:" + (hwEncode.getValue() ? 1 : 0) +
                ";hwDecode:" + (hwDecode.getValue() ? 1 : 0) +
                ";encodeColor:" + encodeColor.getValue() +
                ";decodeColor:" + decodeColor.getValue() +
                ";hwEncoderFrameRate:" + hwEncoderFrameRate.getValue() +
                ";hwEncoderKeyFrameInterval:" + hwEncoderKeyFrameInterval.getValue() +
                ";encodeBitRateMode:" + encodeBitRateMode.getValue().getValue() +
                ";useAudioRecord:" + (useAudioRecoder.getValue() ? 1 : 0) +
                ";audioSource:" + audioSource.getValue() +
                ";videoResolution:" + this.videoResolution +
                ";videoCodecs:" + this.videoCodecs +
                ";tinyStream:" + (enableTinyStream ? 1 : 0) +
                ";cameraOrientation:" + cameraDisplayOrientation +
                ";frameOrientation:" + frameOrientation +
                ";audioOnly:" + (isAudioOnly ? 1 : 0) +
                ";customizedCameraParameter:" + customizedCameraParameter +
                ";autoReconnect:" + (enableAutoReconnect ? 1 : 0) +
                ";audioScenario:" + audioEffectMode.getValue() +
                ";selfCertificate:" + (isSelfCertificate ? 1 : 0) +
                ";microphoneEnabled: " + isMicrophoneEnabled +
                "}";
    }

    /**
     * Because it is nested, this setter facade writes the outer config's private fields directly.
     * Settings declared in the parent class go through setLocalValue, and the rest are plain
     * assignments. Apart from the null check in setCustomizedCameraParameter, no setter checks its
     * argument, so nulls and out-of-range numbers are stored as given.
     */
    public static class RongLocalConfigAdapter implements IRongConfigLocalAdapter {
        private RongCenterConfig rongCenterConfig;

        /**
         * The reference is never replaced, so an adapter obtained before a reset still changes the
         * same config.
         */
        public RongLocalConfigAdapter(@NonNull RongCenterConfig rongCenterConfig) {
            this.rongCenterConfig = rongCenterConfig;
        }

        @Override
        public void setAudioOnly(boolean audioOnly) {
            this.rongCenterConfig.isAudioOnly = audioOnly;
        }

        @Override
        public void setVideoCodecs(RongRTCConfig.RongRTCVideoCodecs codecs) {
            rongCenterConfig.videoCodecs = codecs;
        }

        @Override
        public void setEnableTinyStream(boolean enableStream) {
            rongCenterConfig.enableTinyStream = enableStream;
        }

        @Override
        public void setMinRate(int kbpsRate) {
            rongCenterConfig.minRate.setLocalValue(kbpsRate);
        }

        @Override
        public void setMaxRate(int kbpsRate) {
            rongCenterConfig.maxRate.setLocalValue(kbpsRate);
        }

        @Override
        public void setCameraDisplayOrientation(int degrees) {
            rongCenterConfig.cameraDisplayOrientation = degrees;
        }

        @Override
        public void setFrameOrientation(int degrees) {
            rongCenterConfig.frameOrientation = degrees;
        }

        @Override
        public void setVideoResolution(RCRTCParamsType.RCRTCVideoResolution resolution) {
            // Only the enum changes; the inherited videoWidth and videoHeight from setVideoWidth
            // and setVideoHeight are separate values and stay as they were, and both kinds show
            // side by side in toString.
            rongCenterConfig.videoResolution = resolution;

        }

        @Override
        public void setVideoFps(RCRTCParamsType.RCRTCVideoFps fps) {
            // Shares this field with setVideoFPS, so whichever of the two runs last decides the
            // fps.
            rongCenterConfig.videoFps = fps;
        }

        @Override
        public void enableStereo(boolean enable) {
            rongCenterConfig.stereoEnable.setLocalValue(enable);
        }

        @Override
        public void setAudioSampleRate(int sampleRate) {
            rongCenterConfig.audioSampleRate.setLocalValue(sampleRate);
        }

        @Override
        public void setAudioBitrate(int audioBitrate) {
            rongCenterConfig.audioBitRate.setLocalValue(audioBitrate);
        }

        @Override
        public void setNoiseSuppression(RongRTCConfig.NSMode nsMode) {
            rongCenterConfig.noiseSuppression.setLocalValue(nsMode);
        }

        @Override
        public void setNoiseSuppressionLevel(RongRTCConfig.NSLevel nsLevel) {
            rongCenterConfig.noiseSuppressionLevel.setLocalValue(nsLevel);
        }

        @Override
        public void setEchoCancel(RongRTCConfig.AECMode aecMode) {
            rongCenterConfig.echoCancel.setLocalValue(aecMode);

        }

        @Override
        public void enableAGCControl(boolean enable) {
            rongCenterConfig.agcControl.setLocalValue(enable);

        }

        @Override
        public void enableHighPass(boolean enable) {
            rongCenterConfig.highPass.setLocalValue(enable);

        }

        @Override
        public void enablePreAmplifier(boolean enable) {
            rongCenterConfig.preAmplifier.setLocalValue(enable);
        }

        @Override
        public void setPreAmplifierLevel(float level) {
            rongCenterConfig.preAmplifierLevel.setLocalValue(level);

        }

        @Override
        public void enableHardWareEncodeHighProfile(boolean enable) {
            rongCenterConfig.highProfile.setLocalValue(enable);
        }

        @Override
        public void enableHardWareEncode(boolean enable) {
            rongCenterConfig.hwEncode.setLocalValue(enable);
        }

        @Override
        public void enableHardWareDecode(boolean enable) {
            rongCenterConfig.hwDecode.setLocalValue(enable);

        }

        @Override
        public void setHardWareEncodeColor(int color) {
            rongCenterConfig.encodeColor.setLocalValue(color);

        }

        @Override
        public void setHardWareDecodeColor(int color) {
            rongCenterConfig.decodeColor.setLocalValue(color);
        }

        @Override
        public void enableUseAudioRecoder(boolean enable) {
            rongCenterConfig.useAudioRecoder.setLocalValue(enable);
        }

        @Override
        public void setAudioSource(int audioSource) {
            rongCenterConfig.audioSource.setLocalValue(audioSource);
        }

        @Override
        public void setCustomizedCameraParameter(Map<String, String> parameters) {
            // A null map is ignored, and the previous parameters stay in place instead of being
            // cleared.
            if (parameters != null) {
                // The copy matters when the caller passes the config's own map from
                // getmUserCustomizedCameraParameter: without it, clear() would empty the source
                // and putAll would add nothing. The map object itself is kept, so live references
                // see the new contents.
                Map<String, String> copy = new HashMap<>(parameters);
                rongCenterConfig.customizedCameraParameter.clear();
                rongCenterConfig.customizedCameraParameter.putAll(copy);
            }
        }

        @Override
        public void setEncodeBitRateMode(RongRTCConfig.VideoBitrateMode mode) {
            rongCenterConfig.encodeBitRateMode.setLocalValue(mode);
        }

        @Override
        public void setAGCTargetdbov(int agcTargetdbov) {
            rongCenterConfig.agcTargetDBOV.setLocalValue(agcTargetdbov);
        }

        @Override
        public void setAGCCompression(int compression) {
            rongCenterConfig.agcCompression.setLocalValue(compression);
        }

        @Override
        public void setVideoWidth(int videoWidth) {
            rongCenterConfig.videoWidth.setLocalValue(videoWidth);
        }

        @Override
        public void setVideoHeight(int videoHeight) {
            rongCenterConfig.videoHeight.setLocalValue(videoHeight);
        }

        @Override
        public void setVideoFPS(int fps) {
            // Unlike the other int setters, this writes no inherited value; parseVideoFps turns
            // the number into the enum that getVideoFps and the formatting methods read.
            rongCenterConfig.videoFps = RCRTCParamsType.RCRTCVideoFps.parseVideoFps(fps);
        }

        @Override
        public void setEchoFilter(boolean enable) {
            rongCenterConfig.echoCancelFilterEnable.setLocalValue(enable);
        }

        @Override
        public void setHardWareEncoderFrameRate(int rate) {
            rongCenterConfig.hwEncoderFrameRate.setLocalValue(rate);
        }

        @Override
        public void setHardWareEncoderKeyFrameInterval(int interval) {
            rongCenterConfig.hwEncoderKeyFrameInterval.setLocalValue(interval);
        }

        @Override
        public void enableVideoTextureEnable(boolean enable) {
            rongCenterConfig.textureEnable.setLocalValue(enable);
        }

        @Override
        public void enableAutoReconnect(boolean enableReconnect) {
            rongCenterConfig.enableAutoReconnect = enableReconnect;
        }

        @Override
        public void setAudioEFCTMode(RongRTCConfig.AudioScenario audioScenario) {
            rongCenterConfig.audioEffectMode = audioScenario;
        }


        /**
         * Reruns the full initWithDefault, which also builds new adapters and a new camera map;
         * this adapter still points at the same config, but getLocalConfig now returns a different
         * instance.
         */
        @Override
        public void resetDefaultValue() {
            //覆盖老值
            rongCenterConfig.initWithDefault();
        }

        @Override
        public void enableHttpsSelfCertificate(boolean enable) {
            rongCenterConfig.isSelfCertificate = enable;
        }

        @Override
        public void resetDefaultAudioValue() {
            // Calls initWithDefault only indirectly at most; here it runs the parent's
            // initWithDefaultAudio, so the adapters and the camera map keep their identity through
            // this call.
            rongCenterConfig.initWithDefaultAudio();
        }

        @Override
        public void enableMicrophone(boolean enable) {
            // Only stores the flag, which isMicrophoneEnabled, toString and formatLogString then
            // report.
            rongCenterConfig.isMicrophoneEnabled = enable;
        }
    }
}
