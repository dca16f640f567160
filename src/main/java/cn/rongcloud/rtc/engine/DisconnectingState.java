/*
 * Engine state between leaving a room and the next step. On entry it closes the peer connection.
 * An uninit or IM sign-out then tears the whole engine down and moves to the uninitialised state,
 * while any other message is deferred and the engine moves to idle to handle it. An IM login is
 * deferred without a state change.
 */
package cn.rongcloud.rtc.engine;

import static cn.rongcloud.rtc.engine.RCEvent.*;

import android.content.Context;
import android.os.Message;

import cn.rongcloud.rtc.RongRTCMessageRouter;
import cn.rongcloud.rtc.center.stream.RCCameraOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.core.EglBase;
import cn.rongcloud.rtc.core.audio.AudioMixer;
import cn.rongcloud.rtc.monitor.NetworkConnectChangedReceiver;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.webrtc.IWebRTCCore;

import io.rong.imlib.ModuleManager;

// disconnecting 状态的handle
public class DisconnectingState extends AbstractBaseState {
    private static final String TAG = "DisconnectingState";

    public DisconnectingState(RTCEngineImpl engine) {
        super(engine);
    }

    @Override
    public void enter() {
        super.enter();
        closePeerConnection();
    }

    /**
     * A null core, as left after unInit, is skipped.
     */
    private void closePeerConnection() {
        IWebRTCCore rtcCore = mEngine.mRTCCore;
        if (rtcCore != null) {
            rtcCore.closePeerConnection();
        }
    }

    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper objWraper) {
        switch (msg.what) {
            // tear down and go to the uninitialized state
            case EVENT_UNINIT:
            case EVENT_IM_SIGN_OUT:
                unInit();
                mEngine.transitionTo(mEngine.mUnInitState);
                break;
            // The login is kept for a later state while this state stays active.
            case EVENT_IM_LOGIN:
                mEngine.deferMessage(msg);
                break;
            default:
                // Deferred before the transition so the idle state receives the same message.
                mEngine.deferMessage(msg);
                mEngine.transitionTo(mEngine.mIdleState);
                break;
        }
        return true;
    }

    /**
     * Releases what the uninitialised state and the engine set up, nulling each field after
     * release so a repeated call skips it.
     */
    private void unInit() {
        FinLog.d(TAG, "unInit --> enter");

        UnInitState unInitState = mEngine.mUnInitState;

        unInitState.mCallInited = false;

        RongRTCMessageRouter messageRouter = unInitState.mMessageRouter;
        if (messageRouter != null) {
            ModuleManager.removeMessageRouter(messageRouter);
            unInitState.mMessageRouter = null;
        }
        NetworkConnectChangedReceiver receiver = unInitState.networkConnectChangedReceiver;
        Context context = mEngine.mContext;
        // Unregistering a receiver that is not registered throws; the error is printed and the
        // field is cleared anyway.
        if (context != null && receiver != null) {
            try {
                context.unregisterReceiver(receiver);
            } catch (Exception e) {
                e.printStackTrace();
            }
            unInitState.networkConnectChangedReceiver = null;
        }

        RCMicOutputStreamImpl defaultAudioStream = mEngine.mDefaultAudioStream;
        if (defaultAudioStream != null) {
            defaultAudioStream.release();
            mEngine.mDefaultAudioStream = null;
        }

        // The mixer's reference to the default audio stream is cleared even when that stream was
        // already null.
        AudioMixer.getInstance().setDefaultAudioStream(null);

        RCCameraOutputStreamImpl defaultVideoStream = mEngine.mDefaultVideoStream;
        if (defaultVideoStream != null) {
            ((RCStreamImpl) defaultVideoStream).release();
            mEngine.mDefaultVideoStream = null;
        }

        IWebRTCCore rtcCore = mEngine.mRTCCore;
        if (rtcCore != null) {
            rtcCore.release();
            mEngine.mRTCCore = null;
        }

        // The EGL context is detached from the current thread before it is released.
        EglBase eglBase = mEngine.mEglBase;
        if (eglBase != null) {
            eglBase.detachCurrent();
            eglBase.release();
            mEngine.mEglBase = null;
            mEngine.mEglContext = null;
        }

        // Context is cleared last because unregistering the receiver above needs it.
        mEngine.mContext = null;

        FinLog.d(TAG, "unInit --> over");
    }

    @Override
    public String getName() {
        return TAG;
    }
}
