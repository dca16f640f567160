/*
 * Represents one publish, subscribe or related SDP operation for PubSubActionQueue. It stores a
 * type code, its own copy of the stream list, and an optional extra value, and it wraps the
 * caller's callback in a PubSubActionResultCallback. A subclass's execute passes getCallback() to
 * the engine work. That interior callback checks that it runs on the engine thread, forwards the
 * result to the caller, and then invokes the complete listener so the queue can start the next
 * action. The listener must be set before the callback fires, which PubSubActionQueue.offer does
 * before enqueuing.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.RongRTCUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 同一时间，只能有一个发布或订阅的触发。无论是同一类型的，还是不同类型的
 */
public abstract class PubSubAction<T> {
    /**
     * Type codes that the queue's execute switch maps to InRoomState calls and that are reported
     * in queue status logs.
     */
    public static final int TYPE_PUBLISH = 1;
    public static final int TYPE_UNPUBLISHED = 2;
    public static final int TYPE_SUBSCRIBE = 3;
    public static final int TYPE_RESUBSCRIBE = 4;
    public static final int TYPE_UNSUBSCRIBE = 5;
    public static final int TYPE_SWITCH_STREAM_TYPE = 6;
    public static final int TYPE_EXCHANGE_VIDEO_SIZE = 7;
    public static final int TYPE_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP = 8;
    public static final int TYPE_EVENT_UNSUBSCRIBE_STREAMS_EXCHANGE_REMOTE_SDP = 9;
    public static final int TYPE_EVENT_RE_EXCHANGE_REMOTE_SDP = 10;

    protected final int mActionType;
    /**
     * Streams are added into this action's own list, so later changes to the caller's list do not
     * alter what the action executes.
     */
    protected List<RCRTCStream> mStreams = new ArrayList<>();
    protected Object mExtra;
    protected PubSubActionResultCallback mCallbacks;
    protected IRCRTCResultDataCallback<T> mInteriorCallback;
    protected ICompleteListener mCompleteListener;

    /**
     * result becomes the switch-thread flag of the wrapped callback: true delivers the caller's
     * result through RTCEngineImpl, false calls it directly.
     */
    public PubSubAction(int type, boolean result, List<RCRTCStream> streams, Object extra, IRCRTCFailedCallback callback) {
        mActionType = type;
        if (!RongRTCUtils.isEmpty(streams)) {
            mStreams.addAll(streams);
        }
        if (callback != null) {
            mCallbacks = new PubSubActionResultCallback(callback, result);
        }
        mInteriorCallback = new IRCRTCResultDataCallback<T>() {
            @Override
            public void onSuccess(T t) {
                // 此处只需要验证线程即可，RTCEngineImpl#onSuccessCallback已经处理好线程切换
                RTCEngineImpl.getInstance().checkIsOnEngineThread();
                if (mCallbacks != null) {
                    mCallbacks.onSuccess(t);
                }
                // The completion step runs whether or not a caller callback exists, so the queue
                // always advances once the engine reports success.
                mCompleteListener.onComplete();
            }

            @Override
            public void onFailed(RTCErrorCode errorCode) {
                RTCEngineImpl.getInstance().checkIsOnEngineThread();
                if (mCallbacks != null) {
                    mCallbacks.onFailed(errorCode);
                }
                mCompleteListener.onComplete();
            }
        };
        mExtra = extra;
    }

    public PubSubAction(int type, boolean result, List<RCRTCStream> streams, IRCRTCFailedCallback callback) {
        this(type, result, streams, null, callback);
    }

    public PubSubAction(int type, List<RCRTCStream> streams, IRCRTCFailedCallback callback) {
        this(type, true, streams, null, callback);
    }

    public PubSubAction(int type, List<RCRTCStream> streams, Object extra, IRCRTCFailedCallback callback) {
        this(type, true, streams, extra, callback);
    }

    /**
     * 执行任务
     */
    protected abstract void execute();

    void setCompleteListener(ICompleteListener listener) {
        mCompleteListener = listener;
    }

    /**
     * 返回包装好线程的 callbacks
     *
     * @return IRCRTCResultDataCallback
     */
    public IRCRTCResultDataCallback<T> getCallback() {
        return mInteriorCallback;
    }

    /**
     * 取消当前任务
     */
    protected void cancel() {
        // Only the caller is told CANCEL_OPERATOR; the complete listener is not invoked, so a
        // cancelled action does not start another one.
        if (mCallbacks != null) {
            mCallbacks.onFailed(RTCErrorCode.CANCEL_OPERATOR);
        }
    }

    public int getActionType() {
        return mActionType;
    }

    public List<RCRTCStream> getStreams() {
        return mStreams;
    }

    public <V> V getExtra() {
        // Unchecked cast: the caller's expected type must match what was stored, e.g. the
        // switch-stream action reads its extra as a Boolean.
        return (V) mExtra;
    }

    public interface ICompleteListener {
        void onComplete();
    }
}
