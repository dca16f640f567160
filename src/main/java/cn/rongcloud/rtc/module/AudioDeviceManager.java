/*
 * Captures, processes and plays RTC audio through a recorder, a player and a device module that
 * are built at construction, and keeps the audio constraint set given to the media engine. Each
 * captured buffer goes through one callback. That callback silences the buffer when muted, scales
 * it by the recording volume, offers a copy to an optional data listener whose same-length result
 * replaces it, and then passes it to every registered buffer listener. Scenario switches swap the
 * stream config for a preset, rebuild and push the constraints, and change play mode and recording
 * source. Release clears the listeners and releases the module.
 */
package cn.rongcloud.rtc.module;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.util.Log;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.audio.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.audio.OnAudioDeviceErrorListener;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioDeviceManager {
  private static final String TAG = AudioDeviceManager.class.getSimpleName();
  private static final int DEFAULT_RECORDING_VOLUME = 100; // no gain
  /**
   * Factor applied to recordingVolume on every captured buffer. With the default volume 100, the
   * value passed to AudioUtil.linearToLog is (int)(100 * 0.8) = 80; a volume of 50 gives 40.
   */
  private final double DEFAULT_AUDIO_PERCENT = 0.8;
  /**
   * The capture callback reads this on every buffer, so a change from adjustRecordingVolume takes
   * effect from the next buffer.
   */
  private int recordingVolume = DEFAULT_RECORDING_VOLUME; // no gain

  /**
   * The capture callback reads the listener per buffer. It is offered local frames only while not
   * muted and while the RTC config reports the microphone enabled.
   */
  public void setAudioDataListener(IRCRTCAudioDataListener audioDataListener) {
    this.mAudioDataListener = audioDataListener;
  }

  private IRCRTCAudioDataListener mAudioDataListener;
  /**
   * A single frame object is reused for every buffer, so a listener that keeps it sees its fields
   * overwritten by the next buffer.
   */
  private RCRTCAudioFrame RCRTCAudioFrame = null;
  /**
   * Copy of the current buffer handed to the data listener; it is reallocated only when the buffer
   * size changes.
   */
  private byte[] localFrame;
  /**
   * createMediaConstraints rebuilds this whole on each config change, and it is first set during
   * construction.
   */
  private MediaConstraints audioConstraints;
  private boolean isAudioMute;
  // 音频设备管理类
  private AudioManager audioManager;
  private RongAudioRecord rongAudioRecord;
  private RongAudioTrack mRongAudioTrack;
  private AudioDeviceModule audioDeviceModule;
  private RCAudioStreamConfigImpl audioConfig;
  /**
   * Guards audioBufferListeners. The capture callback holds it while dispatching, so register and
   * unregister wait until a dispatch in progress has finished.
   */
  private final Object audioBufferListenerLock = new Object();
  private List<OnAudioBufferAvailableListener> audioBufferListeners = new ArrayList<>();

  /**
   * Order matters: audioConfig must be assigned before initLocalSource builds constraints from it,
   * and audioManager before initAudioDeviceModule hands it to the recorder. A null context leaves
   * audioManager null.
   */
  public AudioDeviceManager(
      Context context, RCRTCConfigImpl rtcConfig, RCAudioStreamConfigImpl audioConfig) {
    this.audioConfig = audioConfig;
    audioManager = getAudioManager(context);
    initLocalSource();
    initAudioDeviceModule(context, rtcConfig);
  }

  /**
   * Returns null for a null context, and switchAudioRecorder then logs and returns without
   * switching the source.
   */
  private AudioManager getAudioManager(Context context) {
    if (context == null) {
      return null;
    }
    return (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
  }

  /**
   * Runs before the track is created, so switchAudioTrack only sets the play mode here and skips
   * recreating the track.
   */
  private void initLocalSource() {
    switchAudioTrack(audioConfig.getAudioEFCTMode());
    Log.d(TAG, "initLocalSource: ");
    createMediaConstraints();
  }

  /**
   * Builds the per-buffer capture callback, the recorder, the player and a device module. The
   * recorder always receives the callback; the low-latency module also receives it, together with
   * the error listener.
   */
  private void initAudioDeviceModule(Context context, RCRTCConfigImpl rtcConfig) {
    OnAudioBufferAvailableListener audioBufferCallback =
        new OnAudioBufferAvailableListener() {
          // Cached zero buffer written over captured data while muted.
          byte[] emptyData;

          @Override
          public void onAudioBuffer(
              ByteBuffer buffer, int bytes, int sampleRate, int channelCount, int audioFormat) {
            // 如果禁音
            if (isAudioMute) {
              // Reallocated only when the size changes, so a steady 960-byte buffer allocates once
              // and is then reused.
              if (emptyData == null || emptyData.length != bytes) {
                emptyData = new byte[bytes];
              }
              // clear resets the position to zero, so the zeros overwrite the captured samples
              // from the start.
              buffer.clear();
              buffer.put(emptyData);
            }
            // 调节音量
            AudioUtil.adjustVolumeAsShort(
                buffer,
                AudioUtil.linearToLog((int) (recordingVolume * DEFAULT_AUDIO_PERCENT)));

            // 未静音、麦克风可用且设置了监听时，回调本地采集数据
            if (!isAudioMute && rtcConfig.isMicrophoneEnable() && mAudioDataListener != null) {
              if (localFrame == null || localFrame.length != bytes) {
                localFrame = new byte[bytes];
              }
              // rewind resets the position to zero, so the copy reads the frame from its start
              // wherever earlier steps left the position.
              buffer.rewind();
              buffer.get(localFrame, 0, localFrame.length);
              if (RCRTCAudioFrame == null) {
                RCRTCAudioFrame = new RCRTCAudioFrame();
              }
              RCRTCAudioFrame.setBytes(localFrame);
              RCRTCAudioFrame.setLength(localFrame.length);
              RCRTCAudioFrame.setChannels(channelCount);
              RCRTCAudioFrame.setSampleRate(sampleRate);
              RCRTCAudioFrame.setAudioFormat(audioFormat);

              byte[] processBytes = null;
              if (mAudioDataListener != null) {
                processBytes = mAudioDataListener.onAudioFrame(RCRTCAudioFrame);
              }
              // A null result leaves the buffer as captured and scaled. A result is compared with
              // the buffer capacity rather than the byte count; any other length is logged and
              // dropped, and the buffer keeps its current data.
              if (null != processBytes) {

                // 检测改完后数据长度是否改变
                if (processBytes.length == buffer.capacity()) {
                  buffer.clear();
                  buffer.put(processBytes);
                } else {
                  FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                }
              }
            }
            // Listeners run on the capture thread with the lock held, after muting, scaling and
            // any data-listener replacement, so they see the final buffer.
            synchronized (audioBufferListenerLock) {
              for (OnAudioBufferAvailableListener audioBufferListener : audioBufferListeners) {
                audioBufferListener.onAudioBuffer(
                    buffer, bytes, sampleRate, channelCount, audioFormat);
              }
            }
          }
        };
    // The recorder holds the capture callback itself, so processing applies whichever device
    // module is built below.
    RongAudioRecord recorder = new RongAudioRecord(audioManager);
    recorder.setOnAudioBufferAvailableListener(audioBufferCallback);
    rongAudioRecord = recorder;
    mRongAudioTrack = new RongAudioTrack();
    // audio device error callback
    OnAudioDeviceErrorListener audioDeviceErrorListener = new OnAudioDeviceErrorListener() {
      @Override
      public void onAudioDeviceError(int error) {
        // Maps the error code to a label for the report: -1 Engine, -2 Recorder, -3 Player, and
        // anything else Device. For example, -2 reports "OpenSLES Recorder Error".
        String type = "Device";
        if (error == -1) {
          type = "Engine";
        } else if (error == -2) {
          type = "Recorder";
        } else if (error == -3) {
          type = "Player";
        }
        // After reporting, the handler asks the device module to change audio input, through the
        // field assigned below.
        ReportUtil.libError(
            ReportUtil.TAG.OPENSLES_DEVICE_ERR,
            "code|desc",
            error,
            "OpenSLES " + type + " Error");
        // change audio device
        audioDeviceModule.changeAudioInput();
      }
    };
    // Both branches pass the same source, sample rate and stereo settings, with stereo applied to
    // input and output alike. Only the low-latency branch builds the echo module and takes the
    // error listener.
    if (rtcConfig.isLowLatencyRecordingEnabled()) {
      audioDeviceModule =
          CustomAudioDeviceModule.builder(context)
              .setAudioSource(rtcConfig.getAudioSource())
              .setSampleRate(rtcConfig.getAudioSampleRate())
              .setUseStereoInput(rtcConfig.isStereo())
              .setUseStereoOutput(rtcConfig.isStereo())
              .createEchoAudioDeviceModule(
                  audioBufferCallback, audioDeviceErrorListener, recorder, mRongAudioTrack);
    } else {
      audioDeviceModule =
          CustomAudioDeviceModule.builder(context)
              .setAudioSource(rtcConfig.getAudioSource())
              .setSampleRate(rtcConfig.getAudioSampleRate())
              .setUseStereoInput(rtcConfig.isStereo())
              .setUseStereoOutput(rtcConfig.isStereo())
              .createAudioDeviceModule(recorder, mRongAudioTrack);
    }
  }

  public AudioDeviceModule getAudioDeviceModule() {
    return audioDeviceModule;
  }

  /**
   * Returns false when no recorder exists; otherwise it returns the recorder's own state.
   */
  public boolean isRecording() {
    if (rongAudioRecord != null) {
      return rongAudioRecord.isRecording();
    }
    return false;
  }

  /**
   * 本地静音，采集数据置空对端看视频时就没声音相当于静音
   *
   * @param isAudioMute
   */
  public void muteAudio(boolean isAudioMute) {
    // Muting stops the recorder and unmuting starts it. The flag is set afterwards, and the
    // capture callback writes zeros for any buffer still delivered while the flag is on.
    if (rongAudioRecord != null) {
      if (isAudioMute) {
        rongAudioRecord.stop();
      } else {
        rongAudioRecord.start();
      }
    }
    this.isAudioMute = isAudioMute;
  }

  public boolean isAudioMute() {
    return isAudioMute;
  }

  /**
   * Replaces audioConfig with the preset for the scenario, and any other scenario gets the default
   * mode. syncCallBack runs after the swap and before the constraints are rebuilt; the method then
   * returns the new set.
   */
  private MediaConstraints refreshAudioConstraints(
      RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack syncCallBack) {
    if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM) {
      this.audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicClassRoomMode();
    } else if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM){
      this.audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildMusicChatRoomMode();
    } else {
      this.audioConfig = (RCAudioStreamConfigImpl) RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
    }
    if (syncCallBack != null) {
      syncCallBack.syncActions();
    }
    Log.d(TAG, "refreshAudioConstraints: ");
    createMediaConstraints();
    return audioConstraints;
  }

  /**
   * The steps run in order: constraints are rebuilt and pushed first, then the play mode and track
   * are reset, then the recording source changes.
   */
  public void switchSpeechMusicMode(AudioTrack audioTrack,
      RCRTCParamsType.AudioScenario scenario, RCRTCSyncCallBack syncCallBack) {
    switchAudioConstraints(scenario, syncCallBack, audioTrack);
    switchAudioTrack(scenario);
    switchAudioRecorder(scenario);
  }

  /**
   * Only MUSIC_CLASSROOM uses the default source; MUSIC_CHATROOM and every other scenario use
   * voice communication. By contrast, switchAudioTrack treats both music scenarios as music play
   * mode.
   */
  private void switchAudioRecorder(RCRTCParamsType.AudioScenario scenario) {
    if (audioManager == null) {
      FinLog.e(TAG, "switchAudioRecorder failed ! audioManager is null");
      return;
    }
    if (rongAudioRecord != null) {
      int audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
      if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM) {
        audioSource = MediaRecorder.AudioSource.DEFAULT;
      } else {
        audioSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
      }
      rongAudioRecord.switchAudioSource(audioSource);
    }
  }

  /**
   * Sets the play mode through DevicesUtils, then recreates the track if one exists; the null
   * check skips this during construction and after release.
   */
  private void switchAudioTrack(RCRTCParamsType.AudioScenario scenario) {
    if (scenario == RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM
        || scenario == RCRTCParamsType.AudioScenario.MUSIC_CHATROOM) {
      DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.MUSIC);
    } else {
      DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.SPEECH);
    }
    if (mRongAudioTrack != null) {
      mRongAudioTrack.reCreateAudioTrack();
    }
  }

  public IRCRTCAudioDataListener getAudioDataListener() {
    return mAudioDataListener;
  }

  /**
   * 添加监听音频输入信息的监听器，支持添加多个监听器。
   *
   * @param listener 音频输入信息监听器。
   */
  public void registerAudioBufferListener(OnAudioBufferAvailableListener listener) {
    // ArrayList add accepts duplicates, so a listener added twice is called twice per buffer until
    // it is removed twice.
    synchronized (audioBufferListenerLock) {
      this.audioBufferListeners.add(listener);
    }
  }

  /**
   * 删除多个监听音频输入信息的监听器，可指定要取消监听的监听器。
   *
   * @param listener 音频输入信息监听器。
   */
  public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener) {
    // Removes only the first matching entry, and a listener that is not present is ignored.
    synchronized (audioBufferListenerLock) {
      this.audioBufferListeners.remove(listener);
    }
  }

  /** 移除全部监听音频输入信息的监听器 */
  private void clearAudioBufferListeners() {
    synchronized (audioBufferListenerLock) {
      this.audioBufferListeners.clear();
    }
  }

  /**
   * Clears the buffer listeners and the data listener, resets the mute flag and drops the track
   * reference, so later remote PCM listener calls do nothing. The module is released last.
   */
  public void release() {
    clearAudioBufferListeners();
    isAudioMute = false;
    mAudioDataListener = null;
    mRongAudioTrack = null;
    if (audioDeviceModule != null) {
      audioDeviceModule.release();
    }
  }

  /**
   * No range check is made. Volumes above 125 push the scaled level past 100; for example, 150
   * gives 120.
   */
  public void adjustRecordingVolume(int vol) {
    this.recordingVolume = vol;
  }

  public int getRecodVolume() {
    return this.recordingVolume;
  }

  /**
   * Takes a full config instead of a scenario preset, rebuilds the constraints from it and pushes
   * them the same way switchSpeechMusicMode does. The cast requires the implementation class.
   */
  @Deprecated
  public void updateAudioConfig(RCRTCAudioStreamConfig audioStreamConfig, AudioTrack audioTrack) {
    this.audioConfig = (RCAudioStreamConfigImpl) audioStreamConfig;
    // audioConstraints 下发时需要重创建，包含 AGC 开关
    this.createMediaConstraints();
    // 更新音频输入设置
    updateAudioConstraints(audioTrack);
  }

  private void switchAudioConstraints(RCRTCParamsType.AudioScenario scenario,
      RCRTCSyncCallBack syncCallBack, AudioTrack audioTrack) {
    this.refreshAudioConstraints(scenario, syncCallBack);
    // 更新音频输入设置
    updateAudioConstraints(audioTrack);
  }

  /**
   * 下发 音频输入源设置
   */
  private void updateAudioConstraints(AudioTrack audioTrack) {
    // With a live source, the track is disabled while updateOptions applies the new constraints
    // and is re-enabled afterwards. The early return skips the engine message.
    if(audioTrack != null) {
      // 已有音频源时直接更新其设置
      AudioSource audioSource = audioTrack.getAudioSource();
      if(audioSource != null) {
        audioTrack.setEnabled(false);
        Log.d(TAG, "updateAudioConfig: ：" +audioConstraints.toString());
        audioSource.updateOptions(audioConstraints);
        audioTrack.setEnabled(true);
        return;
      }
    }
    // 否则交由引擎触发更新
    RTCEngineImpl.getInstance()
        .sendMessage(EVENT_CHANGE_CHANGE_AUDIO_CONSTRAINTS, audioConstraints);
  }

  /**
   * Does nothing once release has cleared the track.
   */
  public void setRemoteAudioPCMBufferListener(IRCRTCAudioDataListener pcmBufferListener) {
    if (mRongAudioTrack != null) {
      mRongAudioTrack.setAudioDataListener(pcmBufferListener);
    }
  }

  /**
   * Mutes remote playback on the device module, independently of the local capture mute flag.
   */
  public void muteAllRemoteAudio(boolean muted) {
    if (audioDeviceModule != null) {
      audioDeviceModule.setSpeakerMute(muted);
    }
  }

  /**
   * audioConstraints is built in the constructor, so it is set before this call.
   */
  public MediaConstraints getAudioConstraints() {
    Log.d(TAG, "getAudioConstraints: "+ audioConstraints.toString());
    return audioConstraints;
  }

  // audio config
  private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
  /**
   * Names used as keys in the mandatory constraint list; each is paired with a string value.
   */
  private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
  private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL =
      "googNoiseSuppressionLevel";
  private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";
  private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
  private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
  private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
  private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
  private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT =
      "googDAEchoCancellation"; // Experimental constraint
  private static final String AGC_CONFIG_CONSTRAINT_LIMITER = "txAgcLimiter";
  private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";
  private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN =
      "txAgcDigitaCompressionGain";
  private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";
  private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";
  private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
  private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";
  private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
  private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";
  private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
  private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING =
      "jitterBufferEnableRtxHandling";
  private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";
  /**
   * Maps a device model name to an integer and is filled once in the static block.
   */
  private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

  static {
    AGC_CONFIG_MAP.put("Nexus 5", 6);
  }

  /**
   * Starts from a new MediaConstraints on each call, so earlier keys never carry over. Every value
   * is a string, with booleans converted by String.valueOf.
   */
  protected void createMediaConstraints() {
    // Create audio constraints.
    audioConstraints = new MediaConstraints();

    FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + audioConfig.isHighPassFilters());
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(audioConfig.isHighPassFilters())));

    FinLog.v(
        TAG,
        "audioConfig: echo cancel: mode "
            + audioConfig.getEchoCancel().name()
            + " filter "
            + audioConfig.isEchoFilter());
    // The echo cancel mode picks one canceller: AEC_MODE1 sets googEchoCancellation true and the
    // DA key false, AEC_MODE2 does the reverse, and any other mode sets both false.
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT,
            String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE1)));
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, String.valueOf(audioConfig.getEchoCancel() == RCRTCParamsType.AECMode.AEC_MODE2)));
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, String.valueOf(audioConfig.isEchoFilter())));

    FinLog.v(
        TAG,
        "audioConfig: noise suppression: mode "
            + audioConfig.getNoiseSuppression().getValue()
            + " level "
            + audioConfig.getNoiseSuppressionLevel().getValue());
    // 键入事件检测，默认关闭
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, "false"));
    // 残留回声检测，默认关闭
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, "false"));
    // Only NS_MODE2 and NS_MODE3 add a suppression level. A value outside the four cases adds
    // neither suppression key.
    switch (audioConfig.getNoiseSuppression()) {
      case NS_MODE0:
        // 关闭
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
        break;
      case NS_MODE1:
        // 仅实验性降噪
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
        break;
      case NS_MODE2:
        // 降噪，带抑制等级
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "false"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(
                AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
        break;
      case NS_MODE3:
        // 降噪与实验性降噪，带抑制等级
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_NS, "true"));
        audioConstraints.mandatory.add(
            new MediaConstraints.KeyValuePair(
                AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(audioConfig.getNoiseSuppressionLevel().getValue())));
        break;
    }

    FinLog.v(TAG, "audioConfig: agc: isOn " + audioConfig.isAGCControl());
    // AGC
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(audioConfig.isAGCControl())));
    // Experimental AGC is sent as off whatever isAGCControl returns.
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_EXPERIMENTAL_AGC, "false"));
    FinLog.v(
        TAG,
        "audioConfig: agc config: targetDBOV "
            + audioConfig.getAGCTargetdbov()
            + " compressionLevel "
            + audioConfig.getAgcCompression());
    // AGC 限幅器、目标电平及数字压缩增益
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AGC_CONFIG_CONSTRAINT_LIMITER, "true"));
    // The target level and the compression gain are added even when AGC is off.
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(audioConfig.getAGCTargetdbov())));
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(audioConfig.getAgcCompression())));

    FinLog.v(
        TAG,
        "audioConfig: agc config: MIC PreAmplifier isOn "
            + audioConfig.isPreAmplifier()
            + " MIC level "
            + audioConfig.getPreAmplifierLevel());
    //  MIC 预放大功能
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_PRE_AMPLIFIER, String.valueOf(audioConfig.isPreAmplifier())));
    // 倍率
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(
            AUDIO_PRE_AMPLIFIER_LEVEL, String.valueOf(audioConfig.getPreAmplifierLevel())));

    // Both jitter-buffer keys are sent with the value "true".
    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_MIN_DELAY_MS, "true"));

    audioConstraints.mandatory.add(
        new MediaConstraints.KeyValuePair(AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, "true"));

    Log.d(TAG, "createMediaConstraints: " + audioConstraints.toString());
  }
}
