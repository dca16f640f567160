/*
 * Adapts JoinLiveCallBack so that subclasses get every event on the thread of CenterManager's UI
 * handler. Each interface method wraps the matching onUi* call in a Runnable and posts it to that
 * handler. The caller therefore returns at once, and the subclass code runs later. Subclasses
 * implement only the four onUi* methods. The stream or error code is captured by the Runnable and
 * passed on unchanged, with nothing filtered or merged.
 */
package cn.rongcloud.rtc.callback;

import cn.rongcloud.rtc.CenterManager;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stream.remote.RongRTCLiveAVInputStream;

public abstract class JoinLiveUICallBack implements JoinLiveCallBack {

    public  abstract  void onUiSuccess();
    public abstract void onUiFailed(RTCErrorCode code);
    public abstract void onUiVideoStreamReceived(RongRTCLiveAVInputStream stream);

    public abstract void onUiAudioStreamReceived(RongRTCLiveAVInputStream stream);
    @Override
    public void onSuccess() {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() { onUiSuccess();
            }
        });
    }

    @Override
    public void onFailed(RTCErrorCode code) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() { onUiFailed(code);
            }
        });
    }

    @Override
    public void onVideoStreamReceived(RongRTCLiveAVInputStream stream) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() { onUiVideoStreamReceived(stream);
            }
        });
    }

    @Override
    public void onAudioStreamReceived(RongRTCLiveAVInputStream stream) {
        CenterManager.getInstance().getUiHandler().post(new Runnable() {
            @Override
            public void run() { onUiAudioStreamReceived(stream);
            }
        });
    }
}
