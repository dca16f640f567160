/*
 * Polls the connection for statistics on its own handler thread at a fixed interval and hands each
 * result to a parser, together with the map of tracked users and the registered listener. The
 * constructor starts polling at once, and stop ends it. The completion callback posts parsing back
 * onto the same handler thread. The polling runnable, the callback and stop all read shared fields
 * into locals and check them for null before use. One lock guards the user map for addReport,
 * removeReport and parsing.
 */
package cn.rongcloud.rtc.api.report;

import android.os.Handler;
import android.os.HandlerThread;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.core.StatsObserver;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.webrtc.RTCConnectionHolder;

import java.util.HashMap;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : RTCStatusReportManager                                     *
 *                                            *
 * PackageName     : 状态回调信息管理器                                           *
 * Description     : 包含周期性调用，状态报告解析                                                                             *
 *                                                                              *
 ********************************************************************************/
public class RTCStatusReportManager implements StatsObserver {
    private static final String TAG = "RTCStatusReportManager";

    private RTCConnectionHolder mConnection;
    private StatusReportParser mStatusParser;

    private long mIntervalTime;
    private Handler mHandler;

    //保存当前正在使用的音视频信息：key = userid, value = ReportUserInfo
    private HashMap<String, ReportUserInfo> mUserIdTrackIdMap = new HashMap<>();
    /**
     * Guards mUserIdTrackIdMap, because addReport and removeReport can run on other threads while
     * the handler thread parses.
     */
    private Object mMapLook = new Object();

    public RTCStatusReportManager(RTCConnectionHolder connection, long intervalTime) {
        mConnection = connection;
        mStatusParser = new StatusReportParser();

        // Intervals under 100 ms fall back to one second: 50 gives 1000, while 200 stays 200.
        if (intervalTime < 100) {
            mIntervalTime = 1 * 1000L;
        } else {
            mIntervalTime = intervalTime;
        }
        start();
    }

    private void start() {
        HandlerThread t = new HandlerThread(TAG);
        t.start();
        mHandler = new Handler(t.getLooper());
        // The first poll runs after one interval. Each run then reposts itself, so the cycle
        // continues even while the connection or listener is null; it skips only the stats
        // request.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The fields are copied into locals because stop may null them from another thread
                // between the check and the use.
                RTCConnectionHolder connection = mConnection;
                if (connection != null && mListener != null) {
                    connection.getStatus(RTCStatusReportManager.this);
                }
                Handler handler = mHandler;
                if (handler != null){
                    handler.postDelayed(this, mIntervalTime);
                }
            }
        }, mIntervalTime);
    }

    public void stop() {
        Handler handler = mHandler;
        if (handler != null) {
            // Quitting the looper ends the handler thread, so no further polls or parses run on
            // it.
            handler.getLooper().quit();
        }
        mHandler = null;
        mConnection = null;
        mStatusParser = null;
        mListener = null;
    }

    /**
     * Only the first tag and type stored for a userId are kept; a later call with the same userId
     * is ignored until removeReport clears it.
     */
    public void addReport(String tag, String type, String userId) {
        synchronized (mMapLook) {
            if (!mUserIdTrackIdMap.containsKey(userId)) {
                mUserIdTrackIdMap.put(userId, new ReportUserInfo(tag, type));
            }
        }
    }

    public void removeReport(String userId) {
        synchronized (mMapLook) {
            mUserIdTrackIdMap.remove(userId);
        }
    }

    public IRCRTCStatusReportListener mListener = null;

    public void setRTCStatusReportListener(IRCRTCStatusReportListener l) {
        mListener = l;
    }

    /**
     * Receives the results of getStatus and reposts parsing to the handler thread. After stop it
     * returns without doing anything.
     */
    @Override public void onComplete(final StatsReport[] reports) {
        Handler handler = mHandler;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            @Override public void run() {
                StatusReportParser parser = mStatusParser;
                if (parser != null){
                    // The lock is held for the whole parse, so the map cannot change partway
                    // through.
                    synchronized (mMapLook){
                        parser.parseAndCallback(reports, mUserIdTrackIdMap, mListener);
                    }
                }
            }
        });
    }
}
