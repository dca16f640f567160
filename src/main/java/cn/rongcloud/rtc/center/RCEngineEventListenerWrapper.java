/*
 * Relays engine error and kick events to an application listener by posting each event onto the
 * supplied Handler's thread. setEventsListener swaps the target at any time, and release drops
 * both the listener and the handler, after which events are discarded without notice.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;

public class RCEngineEventListenerWrapper extends IRCRTCEngineEventListener {

    private IRCRTCEngineEventListener engineEventListener;
    private Handler mCallBackHandler;

    public RCEngineEventListenerWrapper(Handler callBackHandler, IRCRTCEngineEventListener engineEventListener) {
        this.engineEventListener = engineEventListener;
        this.mCallBackHandler = callBackHandler;
    }

    public void setEventsListener(IRCRTCEngineEventListener listener) {
        this.engineEventListener = listener;
    }

    public void release() {
        mCallBackHandler = null;
        engineEventListener = null;
    }

    /**
     * This checks both the listener and the handler. The handler is read once, so a release
     * between the check and the post cannot leave it null.
     */
    private void postCallbackThread(Runnable runnable) {
        Handler handler = mCallBackHandler;
        if (engineEventListener != null && handler != null) {
            handler.post(runnable);
        }
    }

    @Override
    public void onError(RTCErrorCode errorCode) {
        // The runnable reads engineEventListener when it runs, not when it is posted, so a
        // listener set after posting receives the event.
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                // The listener is checked again on the handler thread because release may clear it
                // after the post was queued.
                if (engineEventListener != null) {
                    engineEventListener.onError(errorCode);
                }
            }
        });
    }

    @Override
    public void onKicked(String room, RCRTCParamsType.RCRTCKickedReason reason) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                if (engineEventListener != null) {
                    engineEventListener.onKicked(room, reason);
                }
            }
        });
    }
}
