/*
 * Relays RongRTCResultCallBack events through RTCEngineImpl.postUIThread. Both success and failure
 * are wrapped in a Runnable and posted, so onUiSuccess and onUiFailed run later rather than on the
 * thread that reported the outcome.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.base.RTCErrorCode;

public abstract class RongRTCResultUICallBack implements RongRTCResultCallBack {

    @Override
    public void onSuccess() {
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                onUiSuccess();
            }
        });
    }

    public abstract void onUiSuccess();
    public abstract void onUiFailed(RTCErrorCode errorCode);

    @Override
    public void onFailed(RTCErrorCode errorCode) {
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }
}
