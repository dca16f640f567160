/*
 * Owns the local capture side of a real-time media session as one process-wide object. init stores
 * the config, pushes it into DevicesUtils, builds the audio processing constraints and creates one
 * PeerConnectionFactory, whose audio device module records through a RongAudioRecord. Camera work
 * is posted to the UI handler: createCaptures picks a camera, getVideoTrack wires it through a
 * ManualVideoCapture into the main video source, getTinyVideoTrack adds a second, downscaled
 * source on that same capture, and startCapture and stopCapture drive both. Main, tiny and
 * tag-keyed custom streams and tracks are built lazily on first get and cached until release,
 * while unInit disposes the factory. Recorded audio goes through a callback that applies mute,
 * volume and an optional PCM processor, then passes each buffer to the registered listeners.
 */
package cn.rongcloud.rtc.stream.local;

import android.content.Context;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaRecorder;
import android.text.TextUtils;
import android.util.Log;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.RongRTCConfig;
import cn.rongcloud.rtc.base.RCRTCAudioFrame;
import cn.rongcloud.rtc.base.RCRTCSyncCallBack;
import cn.rongcloud.rtc.config.RongCenterConfig;
import cn.rongcloud.rtc.core.AudioSource;
import cn.rongcloud.rtc.core.AudioTrack;
import cn.rongcloud.rtc.core.Camera1Enumerator;
import cn.rongcloud.rtc.core.CameraEnumerator;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.DefaultVideoDecoderFactory;
import cn.rongcloud.rtc.core.DefaultVideoEncoderFactory;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.ManualVideoCapture;
import cn.rongcloud.rtc.core.MediaConstraints;
import cn.rongcloud.rtc.core.MediaStream;
import cn.rongcloud.rtc.core.OnAudioBufferAvailableListener;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.RongAudioRecord;
import cn.rongcloud.rtc.core.RongAudioTrack;
import cn.rongcloud.rtc.core.SenderVideoCapture;
import cn.rongcloud.rtc.core.SoftwareVideoDecoderFactory;
import cn.rongcloud.rtc.core.SoftwareVideoEncoderFactory;
import cn.rongcloud.rtc.core.SurfaceTextureHelper;
import cn.rongcloud.rtc.core.VideoDecoderFactory;
import cn.rongcloud.rtc.core.VideoEncoderFactory;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.core.audio.AudioDeviceModule;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.engine.view.RongRTCVideoViewManager;
import cn.rongcloud.rtc.utils.AudioUtil;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import io.rong.common.RLog;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @deprecated 作为融云IM的 内部类，请勿直接使用
 * 本地资源相关管理类，
 * 实现采集音视频资源创建、相关资源的管理功能
 */
@Deprecated
public class RongRTCLocalSourceManager {

    private static final String TAG = "RongRTCLocalSourceManager";
    /**
     * Created eagerly when the class loads; every caller of getInstance shares this one object,
     * and with it the factory, the tracks and the caches.
     */
    private static RongRTCLocalSourceManager instance = new RongRTCLocalSourceManager();

    public static final String TINY = "_tiny";
    // Tiny 流较短边的边长
    private static final int TINT_BASE_SIDE = 132;

    /**
     * Keys for the audio processing constraints that createMediaConstraints fills from
     * rongRTCConfig; each value is sent as a string.
     */
    private static final String AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT = "googDAEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT = "googEchoCancellation2";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";

    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL = "googNoiseSuppressionLevel";
    private static final String AUDIO_EXPERIMENTAL_NS = "googNoiseSuppression2";
    private static final String AUDIO_RESIDUAL_ECHO_DETECTOR = "residualEchoDetector";

    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_EXPERIMENTAL_AGC = "googAutoGainControl2";

    private static final String AUDIO_PRE_AMPLIFIER = "preAmplifier";
    private static final String AUDIO_PRE_AMPLIFIER_LEVEL = "fixedGainFactor";

    private static final String AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN = "txAgcDigitaCompressionGain";

    private static final String AUDIO_AGC_TX_AGC_LIMITER = "txAgcLimiter";
    private static final String AUDIO_AGC_TX_AGC_TARGET_DBOV = "txAgcTargetDbov";

    private static final String AUDIO_STEREO_SWAPPING = "googAudioMirroring";
    private static final String AUDIO_TYPING_DETECTION = "googTypingNoiseDetection";

    private static final String AUDIO_JITTER_BUFFER_MAX_PACKETS = "jitterBufferMaxPackets";
    private static final String AUDIO_JITTER_BUFFER_FAST_ACCELERATE = "jitterBufferFastAccelerate";
    private static final String AUDIO_JITTER_BUFFER_MIN_DELAY_MS = "jitterBufferMinDelayMs";
    private static final String AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING = "jitterBufferEnableRtxHandling";

    private static final float DEFAULT_RECORDING_VOLUME = 1.0f;

    /**
     * Rebuilt from scratch on each createMediaConstraints call; getAudioTrack hands it to the
     * audio source when the source is created, and switchAudioSource pushes it to an existing
     * source.
     */
    private MediaConstraints audioConstraints;

    /**
     * Set from the enumerator in createCameraCapture; switchCameraInternal refuses to switch while
     * it is below 2, so it stays 0 until a capture has been created.
     */
    private int numberOfCameras;

    private String userID;
    private Context mContext;
    private PeerConnectionFactory factory = null;
    private MediaStream mediaStream = null;
    private MediaStream tinyMediaStream = null;
    // custom task create stream map
    private HashMap<String, MediaStream> customStreams = new HashMap<>();
    /**
     * The three custom maps share the output stream tag as their key: getCustomVideoTrack fills
     * tracks and sources, getCustomMediaStream fills streams, and releaseMediaStream or release
     * empties them.
     */
    private HashMap<String, VideoTrack> customVideoTracks = new HashMap<>();
    private HashMap<String, VideoSource> customVideoSources = new HashMap<>();


    protected VideoTrack videoTrack = null;
    protected AudioTrack audioTrack = null;
    private VideoTrack tinyVideoTrack = null;
    private VideoSource tinyVideoSource = null;
    private SurfaceTextureHelper surfaceTextureHelper = null;

    /**
     * Guarded by audioBufferListenerLock because registration can run on any thread while the
     * recording callback iterates the list.
     */
    private List<OnAudioBufferAvailableListener> audioBufferListeners = new ArrayList<>();
    private final Object audioBufferListenerLock = new Object();

    /**
     * Camera capturer and the ManualVideoCapture that sits between it and the video sources; both
     * stay null until createCaptures and getVideoTrack have run, and release sets them back to
     * null.
     */
    protected CameraVideoCapturer videoCapturer;
    protected ManualVideoCapture manualVideoCapture;
    private AudioDeviceModule audioDeviceModule;
    protected AudioSource audioSource;
    private VideoSource videoSource;
    protected RongCenterConfig rongRTCConfig;
    /**
     * Read by the recording callback on every buffer; when true the buffer is zero-filled and the
     * PCM processor is skipped.
     */
    private boolean isAudioMute = false;
    /**
     * Written only inside the posted start and stop runnables, so it reflects the last one that
     * has run, not the last one requested.
     */
    private boolean mCaptureStart = false;

    private static final String[] TEXTURE_BLACK_LIST = {
            "BLA-AL00",
            "SM-C7100",
            "KDX3S100", "HD Z3",
            "COR-AL10",
            "COL-AL10",
            "M5",
            "Letv X500",
            "OPPO R7",
            "R7c",
            "HTC U-3w",
            "MX5",
            "DSJ-HECH1A1",
            "C350"
    };

    /**
     * Gain passed to AudioUtil.adjustVolumeAsShort on each recorded buffer; adjustRecordingVolume
     * stores any value without a range check.
     */
    private float recordingVolume = DEFAULT_RECORDING_VOLUME;

    private static final Map<String, Integer> AGC_CONFIG_MAP = new HashMap<>();

    private static final boolean UDP_ENCRYPT_SUPPORT = true;     // android 是否已经支持 udp 加解密

    /**
     * Scratch copy of the current recording buffer handed to the PCM processor; it is reallocated
     * only when the buffer size changes, so its contents are overwritten on every callback.
     */
    private byte[] localFrame;
    /**
     * A single frame object reused for every PCM processor call; its fields are set again before
     * each call.
     */
    private RCRTCAudioFrame RCRTCAudioFrame = null;

    /**
     * Set true only after the factory builder returns, and false if any step of factory creation
     * throws.
     */
    boolean isRTConnectionFactoryInited = false;
    boolean isCaptureToTextureAvailable = true;
    /**
     * Kept so switchSpeechMusicMode can change the recording input source after the factory has
     * been built.
     */
    private RongAudioRecord rongAudioRecord;


    static {
        AGC_CONFIG_MAP.put("Nexus 5", 6);
    }

    public static RongRTCLocalSourceManager getInstance() {
        return instance;
    }

    /**
     * Init RongRTCLocalSourceManager
     * SDK内部使用、请勿直接调用
     *
     * @param rongRTCConfig
     */
    public synchronized void init(Context context, RongCenterConfig rongRTCConfig) {
        RLog.d(TAG, "init: ");
        // The config must be stored before initLocalSource and factory creation, since both read
        // rongRTCConfig; the constraints are built first so getAudioTrack has them ready.
        this.mContext = context;
        this.rongRTCConfig = rongRTCConfig;
        initLocalSource();
        createRongRTCConnectionFactory(context);
    }

    /**
     * 注册音频流回调响应
     * 以 音频流时长为周期进行回调
     *
     * @param listener
     */
    public void registerAudioBufferListener(OnAudioBufferAvailableListener listener){
        synchronized (audioBufferListenerLock) {
            // Duplicates are not filtered, so a listener added twice receives each buffer twice
            // until it has been removed twice.
            audioBufferListeners.add(listener);
        }
    }

    /**
     * 取消注册音频流回调响应
     *
     * @param listener
     */
    public void unregisterAudioBufferListener(OnAudioBufferAvailableListener listener){
        synchronized (audioBufferListenerLock) {
            audioBufferListeners.remove(listener);
        }
    }

    private void clearAudioBufferListeners(){
        audioBufferListeners.clear();
    }

    private void initLocalSource() {
        updateRTCDevice();
        createMediaConstraints();
    }


    private void createRongRTCConnectionFactory(Context context) {
        try {
            FinLog.v(TAG, "createRongRTCConnectionFactory");
            // Repeated init calls reuse the first factory, so the config in effect when it was
            // built keeps governing the codecs and the audio device module.
            if (factory != null) {
                FinLog.v(TAG, "factory is not null!  " + factory);
                return;
            }
            FinLog.d(TAG, "rtcConfig - " + rongRTCConfig.toString());

            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            // Network monitoring and built-in encryption are turned off for every peer connection
            // made from this factory.
            options.disableNetworkMonitor = true;
            options.disableEncryption = true; // 禁止加密

            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions
                    .builder(context)
                    .setFieldTrials("WebRTC-ImprovedBitrateEstimate/Enabled/WebRTC-FlexFEC-03-Advertised/Enabled/")
                    .setEnableInternalTracer(true)
                    .createInitializationOptions());

            // A shared EGL context goes to the hardware codec factories only when texture mode is
            // on; otherwise they receive null.
            EglBase.Context eglContext = null;
            if (rongRTCConfig.isTextureEnable()) {
                eglContext = RongRTCVideoViewManager.getInstance().getBaseContext();
            }
            isCaptureToTextureAvailable = rongRTCConfig.isTextureEnable();

            VideoEncoderFactory encoderFactory;
            FinLog.d(TAG, "videoConfig: isHardWareEncode " + rongRTCConfig.isHardWareEncode());
            // Encoding and decoding choose hardware or software independently, so either side can
            // use software on its own.
            if (!rongRTCConfig.isHardWareEncode()) { //关闭硬编码 or 硬解码
                FinLog.e(TAG, "No use HW encoder !");
                encoderFactory = new SoftwareVideoEncoderFactory();
            } else {
                encoderFactory = new DefaultVideoEncoderFactory(eglContext, true, rongRTCConfig.isHighProfile());
            }
            VideoDecoderFactory decoderFactory;
            FinLog.v(TAG, "videoConfig: isHardWareDecode " + rongRTCConfig.isHardWareDecode());
            if (!rongRTCConfig.isHardWareDecode()) {
                FinLog.e(TAG, "No use HW decoder !");
                decoderFactory = new SoftwareVideoDecoderFactory();
            } else {
                decoderFactory = new DefaultVideoDecoderFactory(eglContext);
            }

            RongAudioRecord rongAudioRecord = new RongAudioRecord();
            rongAudioRecord.setOnAudioBufferAvailableListener(new OnAudioBufferAvailableListener() {
                // Reusable silent buffer; Java zero-fills new byte arrays, so putting it into the
                // buffer overwrites the captured samples with silence.
                private byte[] emptyData;

                @Override
                public void onAudioBuffer(ByteBuffer audioBuffer, int bufferSize, int sampleRate, int channels, int audioFormat) {
                    // Mute works here by replacing samples rather than by disabling the track, so
                    // the stream keeps flowing with silence.
                    if (isAudioMute) {
                        if (emptyData == null || emptyData.length != bufferSize) {
                            emptyData = new byte[bufferSize];
                        }
                        audioBuffer.clear();
                        audioBuffer.put(emptyData);
                    }
                    // Volume is applied after muting and before the PCM processor and the
                    // listeners, so all of them see the scaled samples.
                    AudioUtil.adjustVolumeAsShort(audioBuffer,recordingVolume);
                    // The PCM processor runs only when audio is not muted, the microphone is
                    // enabled in the center config and a processor is set.
                    if (!isAudioMute && CenterManager.getInstance().getCenterConfig().isMicrophoneEnabled() && RongRTCCapture.getInstance().getLocalAudioPCMBufferListener() != null) {
                        if (localFrame == null || localFrame.length != bufferSize) {
                            localFrame = new byte[bufferSize];
                        }
                        // rewind moves the position back to 0 after the earlier writes so the copy
                        // starts at the first sample; the copy length is bufferSize, the size
                        // localFrame was allocated with.
                        audioBuffer.rewind();
                        audioBuffer.get(localFrame, 0, localFrame.length);

                        if (RCRTCAudioFrame == null) {
                            RCRTCAudioFrame = new RCRTCAudioFrame();
                        }

                        RCRTCAudioFrame.setBytes(localFrame);
                        RCRTCAudioFrame.setLength(localFrame.length);
                        RCRTCAudioFrame.setChannels(channels);
                        RCRTCAudioFrame.setSampleRate(sampleRate);
                        RCRTCAudioFrame.setAudioFormat(audioFormat);

                        byte[] destination = null;
                            if (RongRTCCapture.getInstance().getLocalAudioPCMBufferListener() != null) {
                                destination = RongRTCCapture.getInstance().getLocalAudioPCMBufferListener().onAudioFrame(RCRTCAudioFrame);
                            }

                        // A processed result replaces the buffer only when its length equals the
                        // buffer's capacity; for example, a 1920-byte buffer accepts only a
                        // 1920-byte result, and anything else is logged while the original samples
                        // are kept.
                        if (destination != null) {
                            if (destination.length == audioBuffer.capacity()) {
                                audioBuffer.clear();
                                audioBuffer.put(destination);
                            } else {
                                FinLog.e(TAG, "Error:The processed data is not the same length as the original data.");
                            }
                        }
                    }
                    // Listeners are called while the lock is held, so register and unregister
                    // calls from other threads wait until this buffer has been dispatched.
                    synchronized (audioBufferListenerLock){
                        for (OnAudioBufferAvailableListener listener : audioBufferListeners) {
                            listener.onAudioBuffer(audioBuffer,bufferSize,sampleRate, channels, audioFormat);
                        }
                    }
                }
            });

            this.rongAudioRecord = rongAudioRecord;

            FinLog.v(TAG, "audioConfig: audioSource " + rongRTCConfig.getAudioSource() + " sampleRate " + rongRTCConfig.getAudioSampleRate() +
                    " is stereo = " + rongRTCConfig.isStereo());
            // Stereo input and stereo output both follow the same config flag, and the custom
            // recorder built above becomes the module's recording path.
            audioDeviceModule = CustomAudioDeviceModule.builder(context)
                    .setAudioSource(rongRTCConfig.getAudioSource())
                    .setSampleRate(rongRTCConfig.getAudioSampleRate())
                    .setUseStereoInput(rongRTCConfig.isStereo())
                    .setUseStereoOutput(rongRTCConfig.isStereo())
                    .createAudioDeviceModule(rongAudioRecord, new RongAudioTrack());
            factory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoDecoderFactory(decoderFactory)
                    .setVideoEncoderFactory(encoderFactory)
                    .setAudioDeviceModule(audioDeviceModule)
                    .createPeerConnectionFactory();
            isRTConnectionFactoryInited = true;
            Log.d(TAG, "createRongRTCConnectionFactory: end");
        } catch (Exception ex) {
            isRTConnectionFactoryInited = false;
            FinLog.e(TAG, ex.getMessage());
        }
    }

    public void adjustRecordingVolume(float volume) {
        recordingVolume = volume;
    }

    public float getRecodVolume() {
        return recordingVolume;
    }

    /**
     * Create manual capture and video capture
     */
    public void createCaptures(final CameraSelection callback) {
        // All capture work is posted to the UI handler, so this returns before a camera is chosen
        // and the callback can fire later on that thread.
        CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
            @Override
            public void run() {
                RLog.d(TAG, "createCaptures: ");
                // On a repeat call with the capture objects already built, capture is only
                // restarted; the callback fires then only when RongRTCUtils.cameraId equals -1.
                if (videoCapturer != null && manualVideoCapture != null) {
                    startCapture();
                    if (callback != null && RongRTCUtils.cameraId == -1) {
                        callback.onDone(true);
                    }
                    return;
                }
                try {
                    FinLog.d(TAG, "videoConfig: isCaptureToTextureAvailable :" + isCaptureToTextureAvailable + " ,  isTexture :" + rongRTCConfig.isTextureEnable());
                    // The texture flag from the config decides whether the enumerator creates
                    // capturers that deliver textures.
                    Camera1Enumerator enumerator = new Camera1Enumerator(rongRTCConfig.isTextureEnable());
                    createCameraCapture(enumerator, callback);
                    if (videoCapturer == null) {
                        FinLog.e(TAG, "videoCapture is null");
                        return;
                    }
                    // Order matters: getVideoTrack creates manualVideoCapture, getTinyVideoTrack
                    // needs it, and startCapture uses both.
                    getVideoTrack();
                    getTinyVideoTrack();
                    startCapture();
                } catch (Exception e) {
                    FinLog.e(TAG, e.getMessage());
                }
            }
        });
    }

    /**
     * create capturer
     *
     * @param enumerator camera enumerator
     */
    private void createCameraCapture(CameraEnumerator enumerator, CameraSelection callback) {
        final String[] deviceNames = enumerator.getDeviceNames();
        numberOfCameras = deviceNames.length;
        FinLog.v(TAG, "Looking for front facing cameras. numberOfCameras = " + numberOfCameras);
        // A non-empty name from RongRTCUtils.getDeviceName pins the camera: only that exact name
        // is tried, and the front and back search below is skipped.
        String deviceName = RongRTCUtils.getDeviceName();

        if (!TextUtils.isEmpty(deviceName)) {
            // The literal name Unknown is reported as error -1 and no capturer is created.
            if (deviceName.equals("Unknown")) {
                if (callback != null) {
                    callback.onError(-1);
                }
                return;
            }
            for (String name : deviceNames) {
                if (name.equals(deviceName)) {
                    FinLog.v(TAG, "Creating camera capturer. deviceName : " + deviceName);
                    videoCapturer = enumerator.createCapturer(deviceName, null);
                    if (null != videoCapturer) {
                        if (callback != null) {
                            // A pinned camera reports true to onDone whichever way it faces.
                            callback.onDone(true);
                        }
                        return;
                    }
                }
            }
            // If the pinned name is absent or fails to open, this returns without a callback and
            // leaves videoCapturer as it was.
            return;
        }

        // First, try to find front facing camera
        for (String name : deviceNames) {
            if (enumerator.isFrontFacing(name)) {
                FinLog.v(TAG, "Creating front facing camera capturer. deviceName : " + name);
                videoCapturer = enumerator.createCapturer(name, null);
                if (videoCapturer != null) {
                    if (callback != null) {
                        callback.onDone(true);
                    }
                    return;
                }
            }
        }

        // Front facing camera not found, try something else
        FinLog.v(TAG, "Looking for other cameras.");
        for (String name : deviceNames) {
            if (!enumerator.isFrontFacing(name)) {
                FinLog.v(TAG, "Creating other camera capturer.");
                videoCapturer = enumerator.createCapturer(name, null);
                if (videoCapturer != null) {
                    if (callback != null) {
                        callback.onDone(false);
                    }
                    return;
                }
            }
        }
        // Reached only when no camera exists or every one failed to open; createCaptures catches
        // and logs this exception.
        throw new RuntimeException("No camera found for this device!");
    }

    public void switchCameraInternal(final CameraVideoCapturer.CameraSwitchHandler cameraSwitchHandler) {
        CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
            @Override
            public void run() {
                // numberOfCameras comes from the last createCameraCapture run, so switching does
                // nothing before any capture has been created.
                if (numberOfCameras < 2 || videoCapturer == null) {
                    // Only one camera is available or no capturer exists.
                    return;
                }
                FinLog.v(TAG, "Switch camera");
                videoCapturer.switchCamera(cameraSwitchHandler);
            }
        });

    }

    /**
     * start camera capture
     */
    public void startCapture() {
        CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
            @Override
            public void run() {
                RLog.d(TAG, "startCapture: ");
                if (videoCapturer == null) {
                    return;
                }
                try {
                    RongRTCCapture capture = RongRTCCapture.getInstance();
                    // Height is passed before width, the same order getVideoTrack uses for
                    // adaptOutputFormat, together with the config's display and frame orientation.
                    videoCapturer.startCapture(capture.getVideoHeight(), capture.getVideoWidth(), capture.getVideoFps().getFps(),
                            rongRTCConfig.getCameraDisplayOrientation(), rongRTCConfig.getFrameOrientation());
                    // mCaptureStart is set only if both starts return without throwing; a throw is
                    // logged and leaves the flag unchanged.
                    manualVideoCapture.startCapture();
                    mCaptureStart = true;
                } catch (Exception ex) {
                    FinLog.e(TAG, ex.getMessage());
                }
            }
        });
    }

    public boolean isCaptureStart() {
        return mCaptureStart;
    }

    /**
     * stop camera capture
     */
    public void stopCapture() {
        CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
            @Override
            public void run() {
                RLog.d(TAG, "stopCapture: ");
                try {
                    // Each capture is stopped only if it exists, so stopping before createCaptures
                    // just clears the flag.
                    if (videoCapturer != null) {
                        videoCapturer.stopCapture();
                    }
                    if (manualVideoCapture != null) {
                        manualVideoCapture.stopCapture();
                    }
                    mCaptureStart = false;
                } catch (Exception ex) {
                    FinLog.e(TAG, ex.getMessage());
                }
            }
        });
    }

    // Returns true if camera has focus support.
    boolean isCameraFocusSupported() {
        // This and the three camera helpers below answer false when no capturer exists instead of
        // throwing.
        return videoCapturer != null && videoCapturer.isAreaFocusSupported();
    }

    // Returns true if camera has exposure support.
    boolean isCameraExposurePositionSupported() {
        return videoCapturer != null && videoCapturer.isAreaExposureSupported();
    }

    boolean setCameraFocusPositionInPreview(float x, float y) {
        return videoCapturer != null && videoCapturer.startFocusOn(x, y);
    }

    boolean setCameraExposurePositionInPreview(float x, float y) {
        return videoCapturer != null && videoCapturer.startExposureOn(x, y);
    }

    Rect getAdaptedFrameSize() {
        // Returns null until a capturer exists.
        if (videoCapturer != null) {
            return videoCapturer.getAdaptedFrameSize();
        }
        return null;
    }

    /**
     * audio mute
     */
    public void muteAudio(final boolean withAudio) {
        // Only the flag changes; the recording callback applies it on the next buffer, and the
        // audio track stays enabled.
        isAudioMute = withAudio;
    }

    /**
     * video mute
     *
     * @param withVideo
     */
    public void muteVideo(final boolean withVideo) {
        // Video mute stops the camera and the manual capture rather than disabling the video
        // track; unmute restarts them at the current capture size.
        if (withVideo) {
            stopCapture();
        } else {
            startCapture();
        }
    }

    /**
     * Mute all remote audio except speaker.
     *
     * @param withSpeaker true for mute, false for unmut
     */
    public void setSpeakerMute(boolean withSpeaker) {
        // Does nothing before factory creation has built the audio device module, or after release
        // has released it.
        if (audioDeviceModule != null) {
            audioDeviceModule.setSpeakerMute(withSpeaker);
        }
    }

    /**
     * set local audio enable or disable
     *
     * @param enable is enable
     */
    public void setAudioEnabled(boolean enable) {
        // Affects only a track that already exists and does not create one, so calling it before
        // getAudioTrack has no effect.
        if (audioTrack != null) {
            audioTrack.setEnabled(enable);
        }
    }

    /**
     * start audio recording, currently does nothing
     *
     * @param filePath audio file path
     */
    public int startAudioRecording(final String filePath) {
        return 0;
    }

    public int stopAudioRecording() {
        return 0;
    }

    public PeerConnectionFactory getFactory() {
        return factory;
    }

    protected void createMediaConstraints() {
        // A fresh object on each call, so keys never pile up across refreshes.
        audioConstraints = new MediaConstraints();
        FinLog.v(TAG, "audioConfig: highPassFilter: isOn = " + rongRTCConfig.isHighPass());
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_HIGH_PASS_FILTER_CONSTRAINT, String.valueOf(rongRTCConfig.isHighPass())));

        FinLog.v(TAG, "audioConfig: echo cancel: mode " + rongRTCConfig.getEchoCancel().name() + " filter " + rongRTCConfig.isEchoCancelFilterEnable());
        // Exactly one of the two echo-cancellation keys is true for AEC_MODE1 or AEC_MODE2, and
        // any other mode sets both to false; the second-stage filter key follows its own flag.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_GOOGECHO_CANCELLATION_CONSTRAINT, String.valueOf(rongRTCConfig.getEchoCancel() == RongRTCConfig.AECMode.AEC_MODE1)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_GOOGDAE_ECHOCANCELLATION_CONSTRAINT, String.valueOf(rongRTCConfig.getEchoCancel() == RongRTCConfig.AECMode.AEC_MODE2)));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_GOOGECHO_CANCELLATION2_CONSTRAINT, String.valueOf(rongRTCConfig.isEchoCancelFilterEnable())));

        FinLog.v(TAG, "audioConfig: noise suppression: mode " + rongRTCConfig.getNoiseSuppression().getValue() +
                " level " + rongRTCConfig.getNoiseSuppressionLevel().getValue());
        // Typing detection and the residual echo detector are always off, whatever the config
        // says.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_TYPING_DETECTION, "false"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(AUDIO_RESIDUAL_ECHO_DETECTOR, "false"));
        // The noise suppression modes map to two switches: MODE0 both off, MODE1 experimental
        // only, MODE2 standard only, MODE3 both. The level key is added only for MODE2 and MODE3,
        // and a value outside these four cases adds neither switch.
        switch (rongRTCConfig.getNoiseSuppression()) {
            case NS_MODE0:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_EXPERIMENTAL_NS, "false"));
                break;
            case NS_MODE1:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_EXPERIMENTAL_NS, "true"));
                break;
            case NS_MODE2:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_EXPERIMENTAL_NS, "false"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(rongRTCConfig.getNoiseSuppressionLevel().getValue())));
                break;
            case NS_MODE3:
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_EXPERIMENTAL_NS, "true"));
                audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                        AUDIO_NOISE_SUPPRESSION_CONSTRAINT_LEVEL, String.valueOf(rongRTCConfig.getNoiseSuppressionLevel().getValue())));
                break;
        }
        FinLog.v(TAG, "audioConfig: agc: isOn " + rongRTCConfig.isAGCControl());
        // Standard AGC follows the config flag, while the experimental AGC is always off.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT, String.valueOf(rongRTCConfig.isAGCControl())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_EXPERIMENTAL_AGC, "false"));
        // AGC configuration
        FinLog.v(TAG, "audioConfig: agc config: targetDBOV " + rongRTCConfig.getAGCTargetdbov() + " compressionLevel " + rongRTCConfig.getAGCCompression());
        // The limiter is always on; the target dBov and the compression gain come straight from
        // the config as strings.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_AGC_TX_AGC_LIMITER, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_AGC_TX_AGC_TARGET_DBOV, String.valueOf(rongRTCConfig.getAGCTargetdbov())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_AGC_TX_AGC_DIGITAL_COMPRESSION_GAIN, String.valueOf(rongRTCConfig.getAGCCompression())));
        FinLog.v(TAG, "audioConfig: agc config: MIC PreAmplifier isOn " + rongRTCConfig.isPreAmplifier() + " MIC level " + rongRTCConfig.getPreAmplifierLevel());
        // The pre-amplifier switch and its level are both sent, even when the switch is false.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_PRE_AMPLIFIER, String.valueOf(rongRTCConfig.isPreAmplifier())));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_PRE_AMPLIFIER_LEVEL, String.valueOf(rongRTCConfig.getPreAmplifierLevel())));

        // The jitter buffer settings are fixed values and are not read from the config.
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_JITTER_BUFFER_MAX_PACKETS, "200"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_JITTER_BUFFER_FAST_ACCELERATE, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_JITTER_BUFFER_MIN_DELAY_MS, "true"));
        audioConstraints.mandatory.add(new MediaConstraints.KeyValuePair(
                AUDIO_JITTER_BUFFER_ENABLE_RTX_HANDLING, "true"));
    }


    /**
     * 获取媒体流
     *
     * @return
     */
    public MediaStream getMediaStream() {
        FinLog.v(TAG, "getMediaStream()");
        // Built once and kept until release, without any tracks added here; the stream id is
        // recorded at this point, so getResolutinInfo keys the main entry with an empty string
        // until this has run with a factory. Without a factory it returns null.
        if (mediaStream == null) {
            if (factory != null) {
                videoStreamId = getUserID() + "_RongCloudRTC";
                FinLog.v(TAG, "getMediaStream() streamId: " + videoStreamId);
                mediaStream = factory.createLocalMediaStream(videoStreamId);
            }
        }
        return mediaStream;
    }

    /**
     * Stream ids kept for resolution reporting; getMediaStream and getTinyMediaStream set them.
     */
    private String videoStreamId = "";
    private String tinyVideoStreamId = "";

    /**
     * get tiny stream
     *
     * @return
     */
    public MediaStream getTinyMediaStream() {
        // Built only when the tiny video track can be made, so it stays null until a camera and
        // the manual capture exist; unlike the main stream, the track is added here.
        if (tinyMediaStream == null) {
            if (factory != null) {
                VideoTrack videoTrack = getTinyVideoTrack();
                if (videoTrack != null) {
                    tinyVideoStreamId = getUserID() + "_RongCloudRTC_tiny";
                    FinLog.v(TAG, "getTinyMediaStream() tinyStreamId: " + tinyVideoStreamId);
                    tinyMediaStream = factory.createLocalMediaStream(tinyVideoStreamId);
                    tinyMediaStream.addTrack(videoTrack);
                }
            }
        }
        return tinyMediaStream;
    }

    /**
     * get custom task stream
     *
     * @return
     */
    public MediaStream getCustomMediaStream(RongRTCAVOutputStream outputStream) {
        FinLog.v(TAG, "getCustomMediaStream()");
        // Cached per tag; a second call with the same tag returns the first stream even if that
        // stream got no track.
        MediaStream mediaStream = customStreams.get(outputStream.getTag());
        if (mediaStream != null) {
            return mediaStream;
        }
        // Without a factory the method returns the null result of the map lookup.
        if (factory != null) {
            String streamId = getUserID() + "_" + outputStream.getTag();
            FinLog.v(TAG, "getCustomMediaStream() streamId: " + streamId);
            mediaStream = factory.createLocalMediaStream(streamId);
            // The stream is created and cached even when the custom track cannot be built, in
            // which case it carries no video.
            VideoTrack videoTrack = getCustomVideoTrack(outputStream);
            if (videoTrack != null) {
                mediaStream.addTrack(videoTrack);
            }
            customStreams.put(outputStream.getTag(), mediaStream);
        }
        return mediaStream;
    }

    private String getUserID() {
        // Read from CenterManager on every call, so ids built later reflect a change of user; the
        // field only keeps the last value read.
        userID = CenterManager.getInstance().getUserId();
        return userID;
    }

    /**
     * 获取本地音频轨道
     *
     * @return
     */
    public AudioTrack getAudioTrack() {
        RLog.d(TAG, "getAudioTrack: ");
        FinLog.v(TAG, "Create audio track userid=" + getUserID() + "   audioTrack=" + audioTrack);
        // Needs a factory and a non-empty user id; otherwise the existing value, possibly null, is
        // returned. The source uses whatever constraints createMediaConstraints built last.
        if (audioTrack == null && factory != null && !TextUtils.isEmpty(getUserID())) {
            audioSource = factory.createAudioSource(audioConstraints);
            audioTrack = factory.createAudioTrack(getUserID() + "_RongCloudRTC_audio", audioSource);
            audioTrack.setEnabled(true);
        }
        return audioTrack;
    }

    /**
     * 获取摄像头采集的本地视频轨道
     *
     * @return
     */
    public VideoTrack getVideoTrack() {
        RLog.d(TAG, "getVideoTrack: ");
        // Needs a capturer from createCameraCapture; building the track also creates the surface
        // texture helper, the main source and the ManualVideoCapture.
        if (videoTrack == null && factory != null && videoCapturer != null && !TextUtils.isEmpty(getUserID())) {
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", RongRTCVideoViewManager.getInstance().getBaseContext());
            boolean capturerScreenCast = videoCapturer.isScreencast();
            videoSource = factory.createVideoSource(capturerScreenCast);
            // The manual capture wraps the main source's observer and is given to the capturer as
            // its observer in initialize below, so camera frames reach it first; getTinyVideoTrack
            // depends on this object.
            manualVideoCapture = new ManualVideoCapture(videoSource.getCapturerObserver());
            videoCapturer.initialize(surfaceTextureHelper, mContext, manualVideoCapture);
            RongRTCCapture capture = RongRTCCapture.getInstance();
            // The reported string is width X height, while adaptOutputFormat gets height first;
            // for a 640 by 480 capture the string is 640X480 and the call receives 480, then 640.
            videoResloution = capture.getVideoWidth() + "X" + capture.getVideoHeight();
            videoSource.adaptOutputFormat(capture.getVideoHeight(), capture.getVideoWidth(), capture.getVideoFps().getFps());
            videoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_video",
                    videoSource);
        }
        return videoTrack;
    }

    /**
     * 获取自定义流的视频轨道，需要获取自定义源进行后续操作
     *
     * @param outputStream
     * @return
     */
    synchronized public VideoTrack getCustomVideoTrack(RongRTCAVOutputStream outputStream) {
        RLog.d(TAG, "getCustomVideoTrack: ");
        if (factory == null) {
            return null;
        }
        // Cached per tag, so the output stream is asked for a capture only once per tag until
        // release.
        VideoTrack customVideoTrack = customVideoTracks.get(outputStream.getTag());
        if (customVideoTrack != null) {
            return customVideoTrack;
        }
        VideoSource videoSource = factory.createVideoSource(false);
        // The output stream supplies a capture bound to the new source's observer; if it returns
        // null, no track is made and nothing is cached.
        SenderVideoCapture senderVideoCapture = outputStream.getSenderVideoCapture(videoSource.getCapturerObserver());
        if (senderVideoCapture == null) {
            FinLog.v(TAG, "getCustomMediaStream() senderVideoCapture: " + senderVideoCapture);
            return null;
        }
        // The capture is marked started at once; the output format is adapted only when the stream
        // has both a resolution and an fps, passing width before height.
        senderVideoCapture.onCapturerStarted(true);
        if(outputStream.getVideoResolution() != null && outputStream.getVideoFps() != null) {
            videoSource.adaptOutputFormat(outputStream.getVideoResolution().getWidth(),
                    outputStream.getVideoResolution().getHeight(), outputStream.getVideoFps().getFps());
        }
        // The track id combines the user id, the tag and a video suffix.
        String streamId = getUserID() + "_" + outputStream.getTag() + "_video";
        customVideoTrack = factory.createVideoTrack(streamId, videoSource);
        customVideoSources.put(outputStream.getTag(), videoSource);
        customVideoTracks.put(outputStream.getTag(), customVideoTrack);
        FinLog.v(TAG, "getCustomMediaStream() videoTrack: " + customVideoTrack);
        return customVideoTrack;
    }

    /**
     * 释放自定义流相关资源
     *
     * @param outputStream
     */
    public void releaseMediaStream(final RongRTCAVOutputStream outputStream) {
        RLog.d(TAG, "releaseMediaStream: ");
        // A null stream, or one whose tag is the main stream tag, is ignored.
        if (outputStream == null || "RongCloudRTC".equals(outputStream.getTag())) {
            return;
        }
        final String tag = outputStream.getTag();
        // Track and source entries are removed at once, while the stream lookup and both disposals
        // run later on the UI handler; with no UI handler the stream stays cached and nothing is
        // disposed.
        customVideoTracks.remove(tag);
        final VideoSource customSource = customVideoSources.remove(tag);
        if (CenterManager.getInstance().getUiHandler() != null){
            CenterManager.getInstance().getUiHandler().myPost(new Runnable() {
                @Override
                public void run() {
                    MediaStream stream = customStreams.remove(tag);
                    if (stream != null) {
                        stream.dispose();
                    }
                    if (customSource != null) {
                        customSource.dispose();
                    }
                }
            });
        }
    }

    /**
     * 获取 tiny 视频轨道
     *
     * @return
     */
    synchronized public VideoTrack getTinyVideoTrack() {
        RLog.d(TAG, "getTinyVideoTrack: ");
        // Needs the ManualVideoCapture from getVideoTrack; before that the tiny track cannot be
        // built and null is returned.
        if (tinyVideoTrack == null && factory != null &&
                manualVideoCapture != null && videoCapturer != null) {
            tinyVideoSource = factory.createVideoSource(videoCapturer.isScreencast());
            // The tiny source's observer is attached to the manual capture that already wraps the
            // main source's observer.
            manualVideoCapture.setTinyCaptureObserver(tinyVideoSource.getCapturerObserver());
            int[] tinyVideoConfig = configTinyVideoResolution();
            tinyVideoResloution = tinyVideoConfig[0] + "X" + tinyVideoConfig[1];
            // Receives the short side, then the long side, from configTinyVideoResolution, at the
            // main capture's fps.
            tinyVideoSource.adaptOutputFormat(tinyVideoConfig[0], tinyVideoConfig[1],
                    RongRTCCapture.getInstance().getVideoFps().getFps());
            tinyVideoTrack = factory.createVideoTrack(getUserID() + "_RongCloudRTC_tiny_video", tinyVideoSource);
        }
        return tinyVideoTrack;
    }

    /**
     * get audio categary and scene tag
     *
     * @param scenario audio scenario
     */
    private void initAudioScenario(RongRTCConfig.AudioScenario scenario) {
        // MUSIC selects the music play mode; every other scenario uses the speech mode.
        if (scenario == RongRTCConfig.AudioScenario.MUSIC) {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.MUSIC);
        } else {
            DevicesUtils.setPlayMode(DevicesUtils.AudioPlayMode.SPEEK);
        }
    }

    /**
     * 配置 Tiny 视频流
     * 较短边定为 132，较长边按原分辨率比例缩放
     * 若宽或高小于 132 则按照设置分辨率返回
     *
     * @return
     */
    private int[] configTinyVideoResolution() {
        // Scales the short side to TINT_BASE_SIDE and the long side by the same ratio, rounded
        // down to a multiple of 4. For 1280 by 720 the ratio is 132/720; 0.1833 times 1280 floors
        // to 234, which rounds down to 232, giving {132, 232}. For 640 by 480 the result is {132,
        // 176}.
        RongRTCCapture capture = RongRTCCapture.getInstance();
        if (capture.getVideoWidth() >= TINT_BASE_SIDE &&
                capture.getVideoHeight() >= TINT_BASE_SIDE) {
            int minSide = TINT_BASE_SIDE;
            int maxSide = Math.max(capture.getVideoWidth(), capture.getVideoHeight());
            int minSizeScaled = Math.min(capture.getVideoWidth(), capture.getVideoHeight());
            double scale = RongRTCUtils.div(minSide, minSizeScaled);
            maxSide = (int) Math.floor(scale * maxSide);
            // 保持分辨率的倍率为 4
            maxSide = maxSide >> 2 << 2;
            return new int[]{minSide, maxSide};
        } else {
            // If either side is under 132, for example 120 by 160, the capture size is returned
            // unchanged as {width, height}, so the order differs from the scaled branch, which
            // returns the short side first.
            return new int[]{capture.getVideoWidth(), capture.getVideoHeight()};
        }
    }


    @SuppressWarnings("unused")
    private int[] tinyVideoTrackConfig() {
        int[] videoTrackConfig = {144, 176};
        try {
            RongRTCCapture capture = RongRTCCapture.getInstance();
            double scale = Math.min(RongRTCUtils.div(capture.getVideoHeight(), videoTrackConfig[1]),
                    RongRTCUtils.div(capture.getVideoWidth(), videoTrackConfig[0]));
            double tinyVideoHeight = RongRTCUtils.div(capture.getVideoHeight(), scale);
            videoTrackConfig[1] = RongRTCUtils.getInt(RongRTCUtils.div(tinyVideoHeight, 16)) * 16;
            double tinyVideoWidth = RongRTCUtils.div(capture.getVideoWidth(), scale);
            videoTrackConfig[0] = RongRTCUtils.getInt(RongRTCUtils.div(tinyVideoWidth, 16)) * 16;
            FinLog.v(TAG, "tinyVideoTrackConfig videoHeight=" + capture.getVideoHeight() + ",videoWidth=" + capture.getVideoWidth() +
                    "\ntinyVideoTrackWidth=" + videoTrackConfig[0] + ",tinyVideoTrackHeight=" + videoTrackConfig[1]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return videoTrackConfig;
    }

    /**
     * 资源释放
     */
    public void release() {
        Log.d(TAG, "release: ");
        try {
            // Custom sources are disposed first; their map is cleared only later, after the
            // streams have been disposed.
            for (VideoSource source : customVideoSources.values()) {
                source.dispose();
            }
            if (videoSource != null) {
                videoSource.dispose();
                videoSource = null;
                RLog.v(TAG, "close video source.");
            }
            if (tinyVideoSource != null) {
                tinyVideoSource.dispose();
                tinyVideoSource = null;
                RLog.v(TAG, "close tiny video source.");
            }
            if (audioSource != null) {
                audioSource.dispose();
                audioSource = null;
                RLog.v(TAG, "close audio source.");
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                this.surfaceTextureHelper = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (mediaStream != null) {
            mediaStream.dispose();
        }
        if (tinyMediaStream != null) {
            tinyMediaStream.dispose();
        }
        if (customStreams != null && customStreams.size() > 0) {
            for (MediaStream stream : customStreams.values()) {
                if (stream != null) {
                    stream.dispose();
                }
            }
        }
        // Clearing the caches and nulling the tracks and capturers makes each lazy getter build
        // fresh objects on its next call, as long as the factory still exists.
        customVideoSources.clear();
        customVideoTracks.clear();
        customStreams.clear();
        mediaStream = null;
        videoTrack = null;
        audioTrack = null;
        tinyMediaStream = null;
        tinyVideoTrack = null;
        videoCapturer = null;
        manualVideoCapture = null;
        // Mute is reset so the next session starts with live audio.
        isAudioMute = false;
        // The audio device module is released here, while the factory built with it is disposed
        // only by unInit.
        if (audioDeviceModule != null) {
            audioDeviceModule.release();
            audioDeviceModule = null;
        }
    }

    /**
     * 销毁对象
     */
    public void unInit() {
        RLog.d(TAG, "unInit: ");
        // After this, getters that check factory return null, and the next init builds a new
        // factory because the null check no longer returns early.
        if (factory != null) {
            RLog.d(TAG, "release factory " + factory);
            factory.dispose();
            factory = null;
        }
        RLog.d(TAG, "unInit: end");
    }

    public RongCenterConfig getRongRTCConfig() {
        return rongRTCConfig;
    }

    /**
     * 更改采集视频规格
     * 可以根据视频编码参数的变化同步修改推流分辨率
     *
     * @param width  期望视频的宽
     * @param height 期望视频的高
     */
    public void changeCaptureFormat(final int width, final int height, final int fps) {
        changeCaptureFormatInternal(width, height, fps);
    }

    private void changeCaptureFormatInternal(int width, int height, int fps) {
        // Needs a capturer; otherwise it logs and returns. The capturer keeps its format; only the
        // main source's output format is adapted.
        if (videoCapturer == null) {
            FinLog.e(TAG, "Failed to change capture format. Video:  Error : ");
            return;
        }
        FinLog.v(TAG, "changeCaptureFormat: " + width + "x" + height + "@" + fps);
        // The stored string and the adapt call both put height first: width 640 and height 360
        // store 360X640 and adapt to 360, then 640.
        videoResloution = height + "X" + width;
        videoSource.adaptOutputFormat(height, width, fps);
    }

    /**
     * 重新计算并设置 Tiny 流分辨率
     */
    public void changeTinyVideoTrack() {
        // Runs only once the tiny source exists, and recomputes the size from the capture size
        // RongRTCCapture holds now.
        if (tinyVideoSource != null) {
            int[] tinyVideoConfig = configTinyVideoResolution();
            tinyVideoResloution = tinyVideoConfig[0] + "X" + tinyVideoConfig[1];
            tinyVideoSource.adaptOutputFormat(tinyVideoConfig[0], tinyVideoConfig[1],
                    RongRTCCapture.getInstance().getVideoFps().getFps());
        }
    }

    public JSONObject getResolutinInfo() {
        // Builds an object keyed by stream id: the main entry is always added, and the tiny entry
        // only when tiny streams are enabled in the config.
        JSONObject resolutointInfo = new JSONObject();
        try {
            resolutointInfo.put(videoStreamId, getVideoResolution());

            if (rongRTCConfig.isEnableTinyStream()) {
                resolutointInfo.put(tinyVideoStreamId, getTinyVideoResolution());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resolutointInfo;
    }

    /**
     * get current tiny video resolution
     * for engine report state
     *
     * @return
     */
    public JSONArray getTinyVideoResolution() {
        JSONObject info = new JSONObject();
        JSONArray infos = new JSONArray();
        try {
            // Simulcast 2 marks the tiny layer; while video is muted the entry reports 0X0 instead
            // of the stored size.
            info.put("simulcast", 2);
            info.put("resolution", RongRTCCapture.getInstance().isMuteVideo() ? "0X0" : tinyVideoResloution);
            infos.put(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * get current video resolution config
     * for engine report state
     *
     * @return
     */
    public JSONArray getVideoResolution() {
        JSONObject info = new JSONObject();
        JSONArray infos = new JSONArray();
        try {
            // Simulcast 1 marks the main layer; the stored string comes from getVideoTrack or
            // changeCaptureFormat.
            info.put("simulcast", 1);
            info.put("resolution", RongRTCCapture.getInstance().isMuteVideo() ? "0X0" : videoResloution);
            infos.put(info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return infos;
    }

    /**
     * Last resolution strings used for reporting; empty until a track has been built.
     */
    private String videoResloution = "";
    private String tinyVideoResloution = "";


    public boolean isAudioMute() {
        return isAudioMute;
    }

    /**
     * Callback for camera selection: onDone carries whether the chosen camera is treated as
     * front-facing, and onError carries -1 when the device name is Unknown.
     */
    public interface CameraSelection {

        void onDone(boolean isFrontCamera);

        void onError(int ret);

    }

    /**
     * Copies config values into the static DevicesUtils settings, starting with the play mode
     * derived from the audio effect mode.
     */
    private void updateRTCDevice() {
        initAudioScenario(rongRTCConfig.getAudioEffectMode());
        DevicesUtils.setHighProfile(rongRTCConfig.isHighProfile());
        DevicesUtils.setEnCodeColor(rongRTCConfig.getEnCodeColor());
        DevicesUtils.setDeCodeColor(rongRTCConfig.getDeCodeColor());
        DevicesUtils.setEnCodeBitRateMode(rongRTCConfig.getEnCodeBitRateMode());
        DevicesUtils.setTexture(rongRTCConfig.isTextureEnable());
        DevicesUtils.setUseAudioRecoder(rongRTCConfig.isUseAudioRecoder());
        DevicesUtils.setAudioSource(rongRTCConfig.getAudioSource());
        DevicesUtils.setAudioSampleRate(rongRTCConfig.getAudioSampleRate());
        DevicesUtils.setAudioStereo(rongRTCConfig.isStereo());
        DevicesUtils.setAudioBitRate(rongRTCConfig.getAudioBitRate());
        DevicesUtils.setCustomizedCameraParameter(rongRTCConfig.getmUserCustomizedCameraParameter());
    }

    private void switchAudioSource(RongRTCConfig.AudioScenario playMode, RCRTCSyncCallBack callBack) {
        // getAudioTrack may create the track here if it does not exist yet.
        AudioTrack audioTrack = getAudioTrack();
        if (audioTrack != null && audioSource != null) {
            // The track is disabled while the constraints are rebuilt and applied to the source,
            // then enabled again; without a track or a source nothing changes and the callback is
            // not run.
            audioTrack.setEnabled(false);
            refreshAudioConstraints(playMode, callBack);
            FinLog.i(TAG, "update audio constraints for config: " + rongRTCConfig.toString());
            audioSource.updateOptions(audioConstraints);
            audioTrack.setEnabled(true);
        } else {
            FinLog.w(TAG, "update audio constraints for config failed");
        }
    }

    private MediaConstraints refreshAudioConstraints(RongRTCConfig.AudioScenario playMode, RCRTCSyncCallBack callBack) {
        if (playMode == RongRTCConfig.AudioScenario.MUSIC) {
            new RongRTCConfig.Builder().buildMusicMode();
        } else {
            new RongRTCConfig.Builder().buildDefaultMode();
        }
        // The callback runs before the constraints are rebuilt, so they reflect rongRTCConfig as
        // it stands after syncActions.
        if (callBack != null) {
            callBack.syncActions();
        }
        Log.d(TAG, rongRTCConfig.toString());
        createMediaConstraints();
        return audioConstraints;
    }


    /**
     * 切换语音/音乐模式
     *
     * @param mode     指定音频模式
     * @param callBack 音频模式切换时需要保存和恢复运行时数据的回调(比如麦克风、播放设备状态等)
     */
    public void switchSpeechMusicMode(final AudioManager mAudioManager,
                                      final RongRTCConfig.AudioScenario mode, final RCRTCSyncCallBack callBack) {
        // Without an AudioManager this returns before any constraint, play mode or recorder source
        // is changed.
        if (mAudioManager == null) {
            FinLog.e(TAG, "changeAudioScenario failed ! audioManager is null");
            return;
        }
        switchAudioSource(mode, callBack);
        DevicesUtils.setPlayMode(mode == RongRTCConfig.AudioScenario.MUSIC ?
                DevicesUtils.AudioPlayMode.MUSIC : DevicesUtils.AudioPlayMode.SPEEK);
        // The new AudioManager mode toggles: if DevicesUtils reports MODE_IN_COMMUNICATION the
        // manager is set to MODE_NORMAL, otherwise it is set to MODE_IN_COMMUNICATION.
        int devicesAudioMode = DevicesUtils.getAudioMode();
        int streamType = AudioManager.MODE_IN_COMMUNICATION == devicesAudioMode ? AudioManager.MODE_NORMAL : AudioManager.MODE_IN_COMMUNICATION;
        if(rongAudioRecord != null){
            // MUSIC records from the default microphone source and every other scenario from the
            // voice-communication source; this step is skipped when no recorder was built.
            int audioSource = mode == RongRTCConfig.AudioScenario.MUSIC ? MediaRecorder.AudioSource.DEFAULT : MediaRecorder.AudioSource.VOICE_COMMUNICATION;
            rongAudioRecord.switchAudioSource(audioSource);
        }
        mAudioManager.setMode(streamType);
    }

    public String getTinyVideoResolutionInfo() {
        return tinyVideoResloution;
    }

    public String getVideoResolutionInfo() {
        return videoResloution;
    }

    public void switchSpeaker(boolean enable) {
    }


    public void setObfuscationKey(String key){
        // The key is placed between a fixed field-trial name and a trailing slash, and the result
        // is passed to PeerConnectionFactory.initializeFieldTrials.
        PeerConnectionFactory.initializeFieldTrials("RongcloudUdpEncryptKey/" + key + "/");
    }
}
