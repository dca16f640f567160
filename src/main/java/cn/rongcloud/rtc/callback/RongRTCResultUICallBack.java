package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RTCErrorCode;

/**
 * Posts both success and failure to the UI handler before calling the subclass.
 */
public abstract class RongRTCResultUICallBack implements RongRTCResultCallBack {

    @Override
    public void onSuccess() {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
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
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() {
                onUiFailed(errorCode);
            }
        });
    }
}
