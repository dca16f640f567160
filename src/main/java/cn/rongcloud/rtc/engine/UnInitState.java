/*
 * Holds the RTC engine in its uninitialized state until two events have both arrived, in either
 * order: EVENT_INIT, which carries the context and configs, and EVENT_IM_LOGIN, which carries the
 * user id and token. The first init event registers a message router and a network broadcast
 * receiver, then releases any thread blocked in waitIniComplete. The first login starts an
 * asynchronous server-config fetch. After either event, onNext checks that both are present,
 * builds the WebRTC core and the default camera and microphone streams, and moves the engine to
 * its idle state. Sign-out clears the login flag and the credentials, so a new login is needed
 * before onNext can proceed.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.RongRTCMessageRouter;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioStreamConfig;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.center.stream.RCAudioStreamConfigImpl;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.MediaCodecProperties;
import cn.rongcloud.rtc.core.audio.AudioEffectManager;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.module.camera.CameraManagerImpl;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.ReportUtil;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;
import cn.rongcloud.rtc.webrtc.WebRTCCoreImpl;

import io.rong.common.RLog;
import io.rong.imlib.ModuleManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 未初始化
 */
public class UnInitState extends AbstractBaseState {
    private static final String TAG = "UnInitState";

    /**
     * Starts at count 1 and is replaced after each countdown, so one latch releases only the
     * threads waiting at that moment.
     */
    private CountDownLatch mDownLatch = new CountDownLatch(1);
    /**
     * Set by the first EVENT_INIT and never reset in this class, so any later init event is
     * ignored.
     */
    boolean mCallInited;
    /**
     * Set by the first login and cleared only by imSignOut, so repeated login events are ignored
     * until a sign-out.
     */
    boolean mIMConnected;

    NetworkConnectChangedReceiver networkConnectChangedReceiver;

    RongRTCMessageRouter mMessageRouter;

    public UnInitState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        // With no login recorded, the credentials are blanked on entry, so onNext cannot start the
        // core with a user id or token left from an earlier session.
        if (!mIMConnected) {
            mEngine.mUserId = "";
            mEngine.mToken = "";
        }
    }

    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public boolean handleMessage(Message msg, MsgObjectWraper wraper) {
        switch (msg.what) {
            case EVENT_INIT:
                if (!mCallInited) {
                    ReportUtil.appStatus(
                            ReportUtil.TAG.RTCINIT, "model|platform|rtcSDK",
                            Build.MODEL, "Android-" + Build.VERSION.RELEASE, "5.1.1");
                    mCallInited = true;
                    // Payload slots 0, 1 and 2 hold the context, the RTC config and the audio
                    // config; the generic getData result is cast to each field's type by
                    // assignment.
                    mEngine.mContext = wraper.getData(0);
                    mEngine.mConfig = wraper.getData(1);
                    mEngine.mAudioConfig = wraper.getData(2);
                    onPrepare(mEngine.mContext);
                    // If the login has already arrived, this call builds the core and transitions
                    // before the latch is released below.
                    onNext();
                    notifyAndReInitCountDownLatch();
                }
                break;
            case EVENT_IM_LOGIN:
                if (!mIMConnected) {
                    mIMConnected = true;
                    mEngine.mUserId = wraper.getData(0);
                    mEngine.mToken = wraper.getData(1);
                    // The fetch is asynchronous, and onNext runs right after it without waiting
                    // for the result.
                    doGetConfig();
                    onNext();
                }
                break;
            // Runs even without a prior login; mCallInited is left set, so a later login combined
            // with the earlier init can still reach onNext.
            case EVENT_IM_SIGN_OUT:
                imSignOut();
                mEngine.mUserId = "";
                mEngine.mToken = "";
                break;
            default:
                // Unhandled events report false so the caller can treat them as not consumed by
                // this state.
                return false;
        }
        return true;
    }

    private void doGetConfig() {
        SignalManager.getInstance().getRTCConfig(
                Build.MODEL, Build.VERSION.SDK_INT + "",
                System.currentTimeMillis(), "5.1.1",
                new IRCRTCResultDataCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        // A null or empty result is only logged, and onFailed does nothing, so
                        // whatever server config was stored earlier remains in effect.
                        if (!TextUtils.isEmpty(result)) {
                            RCServerConfig.saveConfig(RongRTCSessionManager.getInstance(), result);
                        } else {
                            FinLog.e(TAG, "doGetConfig Failed data is Null");
                        }
                    }

                    @Override
                    public void onFailed(RTCErrorCode errorCode) {

                    }
                });
    }

    private void onPrepare(Context context) {
        // Runs once per process state, because onPrepare is reached only behind the mCallInited
        // guard.
        mMessageRouter = new RongRTCMessageRouter();
        ModuleManager.addMessageRouter(mMessageRouter);
        registerNetWorkReceiver(context);
        MediaCodecProperties.init();
    }

    private void registerNetWorkReceiver(Context context) {
        try {
            // Unregistering the earlier instance first keeps two receivers from listening to the
            // same broadcasts.
            if (networkConnectChangedReceiver != null) {
                context.unregisterReceiver(networkConnectChangedReceiver);
            }
            networkConnectChangedReceiver = new NetworkConnectChangedReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction("action_reconnect");
            filter.addAction("android.intent.action.USER_PRESENT");
            context.registerReceiver(networkConnectChangedReceiver, filter);
        } catch (Exception e) {
            // Any failure, such as unregistering a receiver the context does not know, is logged
            // and swallowed, so initialization continues without the receiver.
            RLog.e(TAG, "registerNetWorkReceiver failed: " + e.getMessage());
        }
    }

    private void onNext() {
        // Example: init arrives first with a context, so this check fails because the user id is
        // blank; a later login with non-empty id and token passes it.
        if (mCallInited
                && mEngine.mContext != null
                && !TextUtils.isEmpty(mEngine.mUserId)
                && !TextUtils.isEmpty(mEngine.mToken)) {
            FinLog.d(TAG, "onNext --> enter");
            onInitRTC();
            // Runs after onInitRTC so that the core and the default streams are in place when the
            // idle state is entered.
            mEngine.transitionTo(mEngine.mIdleState);
            FinLog.d(TAG, "onNext --> over");
        }
    }

    private void onInitRTC() {
        // get or set RCRTCConfig
        RCRTCConfigImpl config = mEngine.mConfig;
        if (config == null) {
            // When no config was supplied, the builder's defaults are used; the cast relies on the
            // builder producing an RCRTCConfigImpl.
            config = (RCRTCConfigImpl) RCRTCConfig.Builder.create().build();
        }
        // The server values that the login's fetch saved fill what the builder left unset.
        config.updateServerConfig();
        // Pushes the encoder and audio settings into DevicesUtils' static setters before the
        // audio, camera and WebRTC objects below are created from the same config.
        updateRTCDevice(config);

        RCRTCAudioStreamConfig audioConfig = mEngine.mAudioConfig;
        if (audioConfig == null) {
            audioConfig = RCRTCAudioStreamConfig.Builder.create().buildDefaultMode();
        }
        AudioDeviceManager audioDeviceManager = new AudioDeviceManager(mEngine.mContext, config, (RCAudioStreamConfigImpl) audioConfig);
        // Channel count is 2 when the config is stereo and 1 otherwise.
        AudioEffectManager audioEffectManager = new AudioEffectManager(mEngine.mContext, config.getAudioSampleRate(), config.isStereo() ? 2 : 1, 2);
        CameraManagerImpl cameraManager = new CameraManagerImpl(config.isEncoderTexture(), mEngine.getEglBaseContext(), mEngine.mContext);

        // Built after the AudioDeviceManager because the core takes that manager's audio device
        // module and audio constraints.
        mEngine.mRTCCore = new WebRTCCoreImpl(
                mEngine.mContext,
                config,
                audioDeviceManager.getAudioDeviceModule(),
                audioDeviceManager.getAudioConstraints());

        String userId = mEngine.mUserId;
        IWebRTCCore rtcCore = mEngine.mRTCCore;

        mEngine.mDefaultVideoStream = new RCCameraOutputStreamImpl(userId, cameraManager);
        // Only the camera stream is bound to the core here; the mic stream is instead handed to
        // the AudioMixer singleton.
        rtcCore.bindingTrack(mEngine.mDefaultVideoStream);

        mEngine.mDefaultAudioStream = new RCMicOutputStreamImpl(userId, audioDeviceManager, audioEffectManager);
        AudioMixer.getInstance().setDefaultAudioStream(mEngine.mDefaultAudioStream);
    }

    @Deprecated
    private void updateRTCDevice(RCRTCConfigImpl config) {
        DevicesUtils.setHighProfile(config.isEncoderHighProfile());
        DevicesUtils.setEnCodeColor(config.getEncoderColor());
        DevicesUtils.setDeCodeColor(config.getDecoderColor());
        DevicesUtils.setEnCodeBitRateMode(config.getEncoderBitMode());
        DevicesUtils.setTexture(config.isEncoderTexture());
        DevicesUtils.setCustomizedCameraParameter(config.getCustomizedCameraParameter());
        DevicesUtils.setAudioSource(config.getAudioSource());
        DevicesUtils.setAudioSampleRate(config.getAudioSampleRate());
        DevicesUtils.setAudioStereo(config.isStereo());
    }

    /**
     * Returns false if the timeout elapses first; it waits on the latch current at call time, so a
     * call made after init has finished blocks until the next notifyAndReInitCountDownLatch.
     */
    public boolean waitIniComplete(long timeout) throws InterruptedException {
        return mDownLatch.await(timeout, TimeUnit.MILLISECONDS);
    }

    public void notifyAndReInitCountDownLatch() {
        mDownLatch.countDown();
        mDownLatch = new CountDownLatch(1);
    }

    public void imSignOut() {
        // Only the flag is cleared here; handleMessage and enter blank the stored credentials.
        mIMConnected = false;
    }
}
