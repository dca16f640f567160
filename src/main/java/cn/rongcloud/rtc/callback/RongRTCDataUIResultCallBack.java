/*
 * Delivers data results through RTCEngineImpl.postUIThread, so onUiSuccess and onUiFailed run from
 * a posted Runnable rather than on the reporting thread. It implements the raw interface, so data
 * arrives as Object and subclasses must cast it themselves.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.base.RTCErrorCode;

public abstract class RongRTCDataUIResultCallBack implements RongRTCDataResultCallBack {

    @Override
    public void onSuccess(Object data) {
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                onUiSuccess(data);
            }
        });
    }

    public abstract void onUiSuccess(Object data);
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
