/*
 * Adapts a caller's failure-capable callback so that success is delivered with data or without it,
 * depending on which callback subtype the caller supplied. When the switch flag is set, both
 * results go through RTCEngineImpl's callback methods, which perform the thread switch. Otherwise
 * they are called directly on the current thread.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;

public class PubSubActionResultCallback extends IRCRTCResultDataCallback {
    private IRCRTCFailedCallback mCallback;
    private boolean mSwitchCallbackThread;

    public PubSubActionResultCallback(IRCRTCFailedCallback callback, boolean switchCallbackThread) {
        this.mCallback = callback;
        mSwitchCallbackThread = switchCallbackThread;
    }

    @Override
    public void onSuccess(Object object) {
        if (mCallback == null) {
            return;
        }
        if (mSwitchCallbackThread) {
            // The data subtype is checked first; a callback that is neither subtype receives no
            // success notice at all.
            if (mCallback instanceof IRCRTCResultDataCallback) {
                RTCEngineImpl.getInstance().onSuccessCallback(object, (IRCRTCResultDataCallback) mCallback);
            } else if (mCallback instanceof IRCRTCResultCallback) {
                RTCEngineImpl.getInstance().onSuccessCallback((IRCRTCResultCallback) mCallback);
            }
        } else {
            if (mCallback instanceof IRCRTCResultDataCallback) {
                ((IRCRTCResultDataCallback) mCallback).onSuccess(object);
            } else if (mCallback instanceof IRCRTCResultCallback) {
                ((IRCRTCResultCallback) mCallback).onSuccess();
            }
        }
    }

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        if (mCallback == null) {
            return;
        }
        if (mSwitchCallbackThread) {
            // Failure needs no subtype check, since every IRCRTCFailedCallback has onFailed.
            RTCEngineImpl.getInstance().onFailedCallback(errorCode, mCallback);
        } else {
            mCallback.onFailed(errorCode);
        }
    }
}
