/*
 * Moves three status report callbacks (remote audio levels, local input level and connection
 * stats) onto the thread of a given Handler for one wrapped listener. The listener and handler are
 * fixed at construction, and nothing is posted when the listener is null.
 */
package cn.rongcloud.rtc.center;

import android.os.Handler;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusReport;

import java.util.HashMap;

public class RCStatusReportListenerWrapper extends IRCRTCStatusReportListener {

    private Handler mCallBackHandler;
    private IRCRTCStatusReportListener mReportListener;

    public RCStatusReportListenerWrapper(Handler handler, IRCRTCStatusReportListener reportListener) {
        mReportListener = reportListener;
        mCallBackHandler = handler;
    }

    /**
     * Only the listener is checked, so the handler must be non-null whenever a listener is given,
     * or post throws NullPointerException.
     */
    private void postCallbackThread(Runnable task) {
        if (mReportListener != null) {
            mCallBackHandler.post(task);
        }
    }

    @Override
    public void onAudioReceivedLevel(final HashMap<String , String> audioLevel) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                // No check is needed when this runs, because mReportListener is never reassigned
                // after construction and was non-null when posted.
                mReportListener.onAudioReceivedLevel(audioLevel);
            }
        });
    }

    @Override
    public void onAudioInputLevel(final String audioLevel) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                mReportListener.onAudioInputLevel(audioLevel);
            }
        });
    }

    @Override
    public void onConnectionStats(final StatusReport statusReport) {
        postCallbackThread(new Runnable() {
            @Override
            public void run() {
                mReportListener.onConnectionStats(statusReport);
            }
        });
    }
}
