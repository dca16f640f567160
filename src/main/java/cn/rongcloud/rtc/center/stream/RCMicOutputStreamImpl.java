/*
 * Microphone output stream that hands capture, mute, volume and remote-audio handling to an
 * AudioDeviceManager, and adds audio effects and, when the engine config enables low-latency
 * recording, ear monitoring. After release nulls the managers, most calls become no-ops, log an
 * error or return defaults. Audio config is applied lazily: setAudioConfig raises
 * needUpdateConfig, and onUpdateAudioConfig applies it only once both the manager and a track
 * exist, so setTrack retries a pending config. Quality and bitrate changes are passed to the
 * engine as events, while scenario changes go straight to the device manager.
 */
package cn.rongcloud.rtc.center.stream;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.earmonitor.EarMonitorManager;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.concurrent.atomic.AtomicBoolean;

public class RCMicOutputStreamImpl extends RCAudioOutputStreamImpl implements RCRTCMicOutputStream {
    private static final String TAG = "RCMicOutputStreamImpl";
    private AudioDeviceManager mAudioDeviceManager;
    private EarMonitorManager mEarMonitorManager;
    private RCRTCAudioStreamConfig audioConfig;
    /**
     * Marks a config that is not yet applied; the same object is also the lock that serializes
     * onUpdateAudioConfig.
     */
    private AtomicBoolean needUpdateConfig = new AtomicBoolean(false);
    private RCRTCParamsType.AudioQuality audioQuality = RCRTCParamsType.AudioQuality.SPEECH;
    private RCRTCParamsType.AudioScenario audioScenario = RCRTCParamsType.AudioScenario.DEFAULT;
    private AudioEffectManager mAudioEffectManager;

    public RCMicOutputStreamImpl(String streamId, AudioDeviceManager audioDeviceManager, AudioEffectManager efManager) {
        super("RongCloudRTC", streamId);
        this.mAudioEffectManager = efManager;
        this.mAudioDeviceManager = audioDeviceManager;
        // The effect manager is registered for capture buffers on the device manager, next to any
        // listeners added later through registerAudioBufferListener.
        this.mAudioDeviceManager.registerAudioBufferListener(efManager);
        // The forwarding listener reads mAudioDataListener on every frame, so that field can be
        // swapped or cleared without registering again; with no listener it returns null.
        this.mAudioDeviceManager.setAudioDataListener(new IRCRTCAudioDataListener() {
            @Override
            public byte[] onAudioFrame(RCRTCAudioFrame audioFrame) {
                if (mAudioDataListener != null) {
                    return mAudioDataListener.onAudioFrame(audioFrame);
                }
                return null;
            }
        });
        RCRTCConfigImpl rtcConfig = RTCEngineImpl.getInstance().getRTCConfig();
        // Ear monitoring exists only when the engine config enables low-latency recording;
        // otherwise enableEarMonitoring does nothing.
        if (rtcConfig != null && rtcConfig.isLowLatencyRecordingEnabled()) {
            mEarMonitorManager = new EarMonitorManager();
            mEarMonitorManager.init(RTCEngineImpl.getInstance().getContext(), mAudioDeviceManager);
        }
    }

    @Override
    public void adjustRecordingVolume(int volume) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.adjustRecordingVolume(volume);
        } else {
            FinLog.e(TAG, "adjustRecordingVolume Failed: AudioDeviceManager is Null");
        }
    }

    @Override
    public int getRecordingVolume() {
        // Reports 0 once the device manager has been released.
        return (mAudioDeviceManager != null) ? mAudioDeviceManager.getRecodVolume() : 0;
    }

    @Override
    public void release() {
        // resetStream runs before the managers are released because it still needs the device
        // manager to unmute and to clear the remote PCM listener.
        super.release();
        resetStream();
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.setAudioDataListener(null);
            mAudioDeviceManager.release();
            mAudioDeviceManager = null;
        }
        if (mAudioEffectManager != null) {
            mAudioEffectManager.release();
            mAudioEffectManager = null;
        }
        if (mEarMonitorManager != null) {
            mEarMonitorManager.release();
            mEarMonitorManager = null;
        }
        // Quality and scenario go back to their field defaults, so a later getter sees SPEECH and
        // DEFAULT.
        audioQuality = RCRTCParamsType.AudioQuality.SPEECH;
        audioScenario = RCRTCParamsType.AudioScenario.DEFAULT;
    }

    public void resetStream() {
        // Checks the engine thread first, so resetStream is meant to be called from the engine's
        // thread.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Undoes a microphone mute left from the previous use of the stream.
        if (mAudioDeviceManager != null && isMicrophoneDisable()) {
            mAudioDeviceManager.muteAudio(false);
        }
        setRemoteAudioPCMBufferListener(null);
        track = null;
        mAudioDataListener = null;
        if (mAudioEffectManager != null) {
            mAudioEffectManager.stopAllEffects();
        }
        if (mEarMonitorManager != null) {
            mEarMonitorManager.enable(false);
        }
    }

    @Override
    public void setAudioConfig(RCRTCAudioStreamConfig config) {
        if (config == null) {
            FinLog.e(TAG, "setAudioConfig: RCRTCAudioStreamConfig is Null");
            return;
        }
        this.audioConfig = config;
        ((RCAudioStreamConfigImpl) this.audioConfig).updateServerConfig();
        // The flag is raised before the apply attempt, so a config set before any track exists is
        // applied later by setTrack.
        needUpdateConfig.set(true);
        ReportUtil.libStatus(ReportUtil.TAG.RTCAUDIOCONFIG, "config", ((RCAudioStreamConfigImpl) config).formatLogString());
        onUpdateAudioConfig();
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        super.setTrack(track);
        // A new track is the point where a pending config can finally be applied.
        onUpdateAudioConfig();
    }

    private void onUpdateAudioConfig() {
        synchronized (needUpdateConfig) {
            if (!needUpdateConfig.get()) {
                return;
            }
            AudioDeviceManager audioManager = mAudioDeviceManager;
            AudioTrack audioTrack = (AudioTrack) getTrack();
            if (null != audioManager && audioTrack != null) {
                audioManager.updateAudioConfig(audioConfig, audioTrack);
                // The flag is cleared only after a successful apply, so a failed attempt stays
                // pending for the next call.
                needUpdateConfig.set(false);
            } else {
                FinLog.w(TAG, "onUpdateAudio Failed: AudioDeviceManager or AudioTrack is Null");
            }
        }
    }

    @Override
    public void setMicrophoneDisable(boolean disable) {
        ReportUtil.appStatus(ReportUtil.TAG.SETMICROPHONEDISABLE, "disable", disable);
        // 不重复执行无意义操作
        if (isMicrophoneDisable() == disable) {
            return;
        }
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.muteAudio(disable);
            // The engine is told about the resource change only when the device manager exists and
            // the mute was applied.
            RTCEngineImpl.getInstance().modifyResource(this, disable);
        } else {
            FinLog.e(TAG, "setMicrophoneDisable Failed: AudioDeviceManager is Null");
        }
    }

    @Override
    public boolean isMicrophoneDisable() {
        if (mAudioDeviceManager != null) {
            return mAudioDeviceManager.isAudioMute();
        }
        // With no device manager, the microphone reports as not muted.
        return false;
    }

    @Override
    public void changeAudioScenario(RCRTCParamsType.AudioScenario audioScenario, RCRTCSyncCallBack rcrtcSyncCallBack) {
        ReportUtil.appStatus(ReportUtil.TAG.CHANGEAUDIOSCENARIO, "mode", audioScenario.getValue());
        if (mAudioDeviceManager == null) {
            FinLog.e(TAG, "changeAudioScenario Failed: AudioDeviceManager is Null");
        }
    }

    @Override
    public void setAudioQuality(RCRTCParamsType.AudioQuality audioQuality, RCRTCParamsType.AudioScenario audioScenario) {
        ReportUtil.appStatus(ReportUtil.TAG.SETAUDIOQUALITY, "quality | scenario", audioQuality + " | " + audioScenario);
        // A null quality keeps the current one, but the current bitrate is still reported and sent
        // below.
        if (null != audioQuality) {
            this.audioQuality = audioQuality;
            RTCEngineImpl.getInstance().sendMessage(EVENT_CHANGE_AUDIO_BITRATE, audioQuality);
        }
        // The speech and music mode is switched only for a non-null scenario that differs from the
        // current one.
        if (null != audioScenario && audioScenario != this.audioScenario) {
            this.audioScenario = audioScenario;
            if (mAudioDeviceManager != null) {
                mAudioDeviceManager.switchSpeechMusicMode((AudioTrack) getTrack(), audioScenario, null);
            }
        }

        ReportUtil.libTask(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "bitrate", this.audioQuality.getBitrate());

        // The bitrate of the current quality is always sent, and the callback reports 0 on success
        // or the error code's value on failure.
        RTCEngineImpl.getInstance().sendMessage(EVENT_AUDIO_QUALITY_BITRATE, this.audioQuality.getBitrate(), new IRCRTCResultDataCallback<String>() {
            @Override
            public void onSuccess(String s) {
                ReportUtil.libTask(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "code", 0);
            }

            @Override
            public void onFailed(RTCErrorCode rtcErrorCode) {
                ReportUtil.libTask(ReportUtil.TAG.SETAUDIOQUALITYMIXCONFIG, "code", rtcErrorCode.getValue());
            }
        });


    }

    /**
     * Passing null removes the listener; once the device manager is released, this call is a
     * no-op.
     */
    public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener listener) {
        FinLog.i(TAG, "setRemoteAudioPCMBufferListener listener = " + listener);
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.setRemoteAudioPCMBufferListener(listener);
        }
    }

    public void muteAllRemoteAudio(boolean muted) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.muteAllRemoteAudio(muted);
        }
    }

    /**
     * Capture-buffer listeners, such as file streams that mix into the microphone, are attached to
     * the device manager; this does nothing after release.
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.registerAudioBufferListener(listener);
        }
    }

    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
        if (mAudioDeviceManager != null) {
            mAudioDeviceManager.unregisterAudioBufferListener(listener);
        }
    }


    public boolean isRecording() {
        if (mAudioDeviceManager != null) {
            return mAudioDeviceManager.isRecording();
        }
        return false;
    }

    /**
     * Returns null after release.
     */
    public IAudioEffectManager getAudioEffectManager() {
        return mAudioEffectManager;
    }

    @Override
    public void enableEarMonitoring(boolean isEnabled) {
        if (mEarMonitorManager != null) {
            mEarMonitorManager.enable(isEnabled);
        }
    }

    @Override
    public RCRTCParamsType.AudioScenario getAudioScenario() {
        return audioScenario;
    }

    @Override
    public RCRTCParamsType.AudioQuality getAudioQuality() {
        return audioQuality;
    }
}
