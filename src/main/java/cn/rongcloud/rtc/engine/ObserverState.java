/*
 * A deprecated engine state for watching a live stream without publishing, driven by messages that
 * handleMessage dispatches. setLiveParams fills the URL, stream type and live callback that the
 * other methods read. subscribeLive accepts only the URL given there, while reconnect reuses the
 * saved URL and type. unsubscribeLiveStream dereferences the saved type, so it needs that field
 * set. A successful subscribe comes back as an EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS message, and
 * exit clears all three fields.
 */
package cn.rongcloud.rtc.engine;

import android.os.Message;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCRTCAudioInputStreamImpl;
import cn.rongcloud.rtc.center.stream.RCStreamImpl;
import cn.rongcloud.rtc.center.stream.RCVideoInputStreamImpl;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.live.LiveSubscribeTools;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetUtils;
import cn.rongcloud.rtc.utils.ReportUtil;
import static cn.rongcloud.rtc.engine.RCEvent.*;

/**
 * 观察者状态机
 *
 */
@Deprecated
public class ObserverState extends AbstractBaseState {

    private static final String TAG = "ObserverState";

    private String mLiveUrl;
    private RCRTCAVStreamType mAvStreamType;

    private RCRTCLiveCallback mSubscribeLiveCallback;

    public ObserverState(RTCEngineImpl engine) {
        super(engine);
    }

    /**
     * Returns true only for the events listed; any other event yields false, meaning it was not
     * handled here. The getData indices follow the sender's argument order, e.g.
     * sendMessage(EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS, avStreamType, callBack) gives the stream
     * type at 0 and the callback at 1.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected boolean handleMessage(Message msg, MsgObjectWraper obj) {
        switch (msg.what) {

            case EVENT_REGISTER_STATUS_REPORT:
                mEngine.mRTCCore
                    .setRTCStatusReportListener(obj.<IRCRTCStatusReportListener>getData());
                break;
            case EVENT_UNREGISTER_STATUS_REPORT:
                mEngine.mRTCCore.setRTCStatusReportListener(null);
                break;
            case EVENT_CONNECTION_ADD_TRACK:
                onAddTrack(obj.<String>getData(0),
                    obj.<String>getData(1),
                    obj.<RCRTCMediaType>getData(2),
                    obj.<MediaStreamTrack>getData(3));
                break;
            case EVENT_SUBSCRIBE_LIVE_STREAM:
                subscribeLive(obj.<String>getData(0),
                    obj.<RCRTCAVStreamType>getData(1),
                    obj.<RCRTCLiveCallback>getData(2)
                );
                break;
            case EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS:
                onSubscribeLiveSuccess(obj.<RCRTCAVStreamType>getData(0), obj.<RCRTCLiveCallback>getData(1));
                break;
            case EVENT_UNSUBSCRIBE_LIVE_STREAM:
                unsubscribeLiveStream(obj.<String>getData(0),
                    obj.<IRCRTCResultCallback>getData(1));
                break;
            case EVENT_RECONNECT:
                reconnect();
                break;
            case EVENT_RECONNECT_FAILED:
                // Reached when the resubscribe started by reconnect() fails; it surfaces as a
                // RECONNECT_ERROR through the engine.
                RTCEngineImpl.getInstance().engineError(RTCErrorCode.RECONNECT_ERROR);
                break;
            case EVENT_UNINIT:
                unInit(msg);
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Turns a remote track into an audio or video input stream keyed by makeStreamId(userId, tag)
     * and registers it with LiveSubscribeTools. The stream is registered even when no live
     * callback is set; in that case nobody is notified.
     */
    private void onAddTrack(String userId, String tag, final RCRTCMediaType type, MediaStreamTrack track) {
        final String streamId = RCStreamImpl.makeStreamId(userId, tag);
        final boolean isAudio = (type == RCRTCMediaType.AUDIO);

        final RCRTCInputStream inputStream = isAudio ? new RCRTCAudioInputStreamImpl(userId, tag, streamId)
                : new RCVideoInputStreamImpl(userId, tag, streamId);

        inputStream.setTrack(track);
        LiveSubscribeTools.getInstance().addSubLiveStream(inputStream);
        // Copied to a final local because the runnable runs later and exit() may null the field in
        // between.
        final RCRTCLiveCallback liveCallback = mSubscribeLiveCallback;
        if (null == liveCallback) {
            return;
        }
        postCallback(new Runnable() {
            @Override
            public void run() {
                // The cast matches the class chosen above by the same isAudio flag.
                if (isAudio) {
                    liveCallback.onAudioStreamReceived((RCRTCAudioInputStream) inputStream);
                } else {
                    liveCallback.onVideoStreamReceived((RCRTCVideoInputStream) inputStream);
                }
            }
        });
    }

    private void subscribeLive(String liveUrl, RCRTCAVStreamType avStreamType,
                               final RCRTCLiveCallback callBack) {

        // avStreamType is dereferenced for the report, so it has to be non-null here.
        ReportUtil.libTask(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "liveUrl|mediaType|simulcast", liveUrl, avStreamType.getMediaType(),
                avStreamType.getSimulcast());

        // TextUtils.equals treats two nulls as equal. Example: mLiveUrl "a" and liveUrl "b" fail
        // with a parameter error and the core is never called.
        if (!TextUtils.equals(mLiveUrl, liveUrl)) {
            ReportUtil.appError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, 2, "code|desc", RTCErrorCode.RongRTCCodeParameterError.getValue(), "liveUrl not equal, originalLiveURL: " + mLiveUrl + "\n params:" + liveUrl);
            onFailedCallback(RTCErrorCode.RongRTCCodeParameterError, callBack);
            return;

        }
        mEngine.mRTCCore.subscribeLiveStream(liveUrl, avStreamType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                ReportUtil.libError(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code|desc", errorCode.getValue(), errorCode.getReason());
                onFailedCallback(errorCode, callBack);
            }

            @Override
            public void onSuccess() {
                ReportUtil.libRes(ReportUtil.TAG.ENGINESUBSCRIBELIVESTREAM, "code", 0);
                // The callback is not invoked here; the message routes success back through
                // handleMessage so onSubscribeLiveSuccess can store the stream type first.
                sendMessage(EVENT_SUBSCRIBE_LIVE_STREAM_SUCCESS, avStreamType, callBack);
            }
        });


    }

    /**
     * Stores the type that actually subscribed, replacing the one from setLiveParams, so reconnect
     * and unsubscribe use it. The type is stored even when the callback is null.
     */
    private void onSubscribeLiveSuccess(RCRTCAVStreamType avStreamType, final RCRTCLiveCallback callback) {
        this.mAvStreamType = avStreamType;

        if (null == callback) {
            return;
        }
        postCallback(new Runnable() {
            @Override
            public void run() {

                callback.onSuccess();
            }
        });
    }

    private void reconnect() {
        FinLog.d(TAG, "reConnect");
        // Without network it returns without sending EVENT_RECONNECT_FAILED, so no RECONNECT_ERROR
        // is raised for this attempt.
        if (!NetUtils.isNetConnected(mEngine.mContext)) {
            FinLog.e(TAG, "net work unavailable");
            return;
        }
        // Resubscribes with the saved URL and type; only a failure triggers a follow-up event, and
        // success is just logged.
        mEngine.mRTCCore.subscribeLiveStream(mLiveUrl, mAvStreamType, new IRCRTCResultCallback() {
            @Override
            public void onFailed(RTCErrorCode errorCode) {
                FinLog.e(TAG, "Live Reconnected Failed: " + errorCode);
                sendMessage(EVENT_RECONNECT_FAILED);
            }

            @Override
            public void onSuccess() {
                FinLog.d(TAG, "Live Reconnected onSuccess");
            }
        });
    }

    protected void unsubscribeLiveStream(String liveUrl, final IRCRTCResultCallback callBack) {
        ReportUtil.libTask(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "liveUrl", liveUrl);
        // Local live streams are released before the quit request, whatever its outcome.
        LiveSubscribeTools.getInstance().release();
        SignalManager.getInstance()
            .quitLive(liveUrl, mAvStreamType.getRoomType().getRoomType(), null, new IRCRTCResultCallback() {
                @Override
                public void onFailed(RTCErrorCode errorCode) {
                    ReportUtil.libError(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM,"code|desc",
                        errorCode.getValue(),
                        errorCode.getReason());
                    onFailedCallback(errorCode, callBack);
                }

                @Override
                public void onSuccess() {
                    ReportUtil.libRes(ReportUtil.TAG.UNSUBSCRIBELIVESTREAM, "code", 0);
                    onSuccessCallback(callBack);
                }
            });
        // The transition runs right after quitLive is started, not after its result, so the state
        // changes even if quitting later fails.
        transitionTo(mEngine.mDisConnectingState);
    }

    /**
     * Drops any earlier deferred messages and defers this uninit, so it is the only pending
     * deferred message when the disconnecting state takes over.
     */
    private void unInit(Message msg) {
        mEngine.clearDeferredMessage();
        mEngine.deferMessage(msg);
        transitionTo(mEngine.mDisConnectingState);
    }

    @Override
    public void exit() {
        // Clearing the live parameters means a later entry needs setLiveParams again before
        // subscribe, reconnect or unsubscribe.
        super.exit();
        mAvStreamType = null;
        mLiveUrl = null;
        mSubscribeLiveCallback = null;
    }

    /**
     * Stores the values that subscribeLive checks against and that reconnect and unsubscribe
     * reuse.
     */
    public void setLiveParams(RCRTCAVStreamType avStreamType,
                              String liveUrl,
                              RCRTCLiveCallback callBack) {
        mAvStreamType = avStreamType;
        mLiveUrl = liveUrl;
        mSubscribeLiveCallback = callBack;
    }

    @Override
    public String getName() {
        return TAG;
    }
}
