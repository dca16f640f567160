/*
 * Runs publish/subscribe actions one at a time on the engine thread, keeping waiting ones in FIFO
 * order. offer attaches a complete listener, enqueues the action and tries to start it. When the
 * running action's interior callback fires, the listener clears the running flag and polls the
 * next action, so the actions chain until the queue is empty. clear cancels every waiting action.
 * The deprecated offer overloads build anonymous actions whose execute dispatches on the type code
 * to InRoomState.
 */
package cn.rongcloud.rtc.engine.action;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.engine.InRoomState;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.ReportUtil;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class PubSubActionQueue {
    private final static String TAG = "PubSubActionQueue";
    /**
     * Holds only waiting actions; the running action has already been polled out.
     */
    private Queue<PubSubAction> mQueue;
    /**
     * True from an action's execute until its interior callback completes or clear resets it.
     */
    private boolean mActionRunning;
    @Deprecated
    private InRoomState mInRoomState;

    @Deprecated
    public PubSubActionQueue(InRoomState inRoomState) {
        mQueue = new LinkedList<>();
        mActionRunning = false;
        mInRoomState = inRoomState;
    }

    public PubSubActionQueue() {
        mQueue = new LinkedList<>();
        mActionRunning = false;
    }

    @Deprecated
    public void offer(int type, List<? extends RCRTCStream> streams, IRCRTCFailedCallback callbacks) {
        offer(type, streams, callbacks, null, true);
    }

    /**
     * @param type      发布/订阅流类型指令
     * @param streams   本地流集合
     * @param result    返回数据是否需要切换线程
     * @param callbacks callbacks
     */
    @Deprecated
    public void offer(int type, List<? extends RCRTCStream> streams, boolean result, IRCRTCFailedCallback callbacks) {
        offer(type, streams, callbacks, null, result);
    }

    @Deprecated
    public void offer(int type, List<? extends RCRTCStream> streams, Object extra, IRCRTCFailedCallback callback) {
        offer(type, streams, callback, extra, true);
    }

    @Deprecated
    public void offer(int type, List<? extends RCRTCStream> newStreams, IRCRTCFailedCallback callback, Object extra, boolean result) {
        PubSubAction action = new PubSubAction(type, result, (List<RCRTCStream>) newStreams, extra, callback) {

            @Override
            protected void execute() {
                switch (getActionType()) {
                    case PubSubAction.TYPE_PUBLISH:
                        mInRoomState.publishStreams(getStreams(), getCallback());
                        break;
                    case PubSubAction.TYPE_UNPUBLISHED:

                        mInRoomState.unpublishedStreams(getStreams(), getCallback());
                        break;
                    case PubSubAction.TYPE_SUBSCRIBE:

                        mInRoomState.subscribeStreams(getStreams(), getCallback());
                        break;
                    case PubSubAction.TYPE_RESUBSCRIBE:

                        mInRoomState.resubscribeStreams(getCallback());
                        break;
                    case PubSubAction.TYPE_UNSUBSCRIBE:

                        // A plain unsubscribe passes false here, while the event-driven
                        // unsubscribe below takes that flag from the extra.
                        mInRoomState.unsubscribeStreams(getStreams(), false, "", getCallback());
                        break;
                    case PubSubAction.TYPE_SWITCH_STREAM_TYPE:

                        // The extra must be a non-null Boolean, because it is unboxed for
                        // switchStream.
                        mInRoomState.switchStream((Boolean) getExtra(), getStreams(), getCallback());
                        break;
                    case PubSubAction.TYPE_EXCHANGE_VIDEO_SIZE:

                        mInRoomState.exchangeVideoSize(getCallback());
                        break;
                    case PubSubAction.TYPE_JOIN_OTHER_ROOM_SUCCESS_EXCHANGE_SDP:

                        mInRoomState.joinOtherExchangeRemoteSDP(getCallback());
                        break;
                    case PubSubAction.TYPE_EVENT_UNSUBSCRIBE_STREAMS_EXCHANGE_REMOTE_SDP:

                        mInRoomState.unsubscribeStreams(getStreams(), (Boolean) getExtra(), "", getCallback());
                        break;

                    case PubSubAction.TYPE_EVENT_RE_EXCHANGE_REMOTE_SDP:

                        mInRoomState.reExchangeSDP(getCallback());
                        break;

                }
            }
        };
        offer(action);
    }

    private void nextPubSubAction() {
        // don't remove
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        if (mActionRunning) {
            return;
        }

        PubSubAction action = poll();
        //如果当前已经是最后一个。退出递归
        if (action == null) {
            return;
        } else {
            // The flag is set before execute, so if execute completes synchronously, onComplete
            // clears it and starts the next action inside this same call.
            mActionRunning = true;
            ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUEPOLL,
                    "type|size", action.getActionType(), mQueue.size());
            action.execute();
        }
    }

    public boolean offer(PubSubAction action) {
        // don't remove
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUEOFFER,
                "type|size", action.getActionType(), mQueue.size());

        // Each offer installs a fresh listener, and completion of this action is what restarts
        // polling.
        action.setCompleteListener(new PubSubAction.ICompleteListener() {
            @Override
            public void onComplete() {
                mActionRunning = false;
                nextPubSubAction();
            }
        });
        // LinkedList.offer always returns true, so rest is always true.
        boolean rest = mQueue.offer(action);
        // If another action is running, this call returns at once and the new action waits its
        // turn.
        nextPubSubAction();
        return rest;
    }

    public void checkIsAllowNeutralize(PubSubAction action) {
    }

    private PubSubAction poll() {
        // don't remove
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        return mQueue.poll();
    }


    /**
     * 取消并清空等待中的任务
     */
    public void clear() {
        // don't remove
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        // Every waiting action reports CANCEL_OPERATOR to its caller; the running action is not
        // cancelled, though its later completion will still poll the queue.
        while (true) {
            PubSubAction action = mQueue.poll();
            if (action == null) {
                break;
            } else {
                ReportUtil.libStatus(ReportUtil.TAG.PUBSUBQUEUECANCEL,
                        "type", action.getActionType());
                action.cancel();
            }
        }
        // Resetting the flag lets the next offer start immediately, even if the earlier action's
        // callback is still pending.
        mActionRunning = false;
        mQueue.clear();
    }

    /**
     * Only waiting actions are scanned; the one already running is not counted.
     */
    public boolean hasPubAction() {
        for (PubSubAction action : mQueue) {
            if (action.getActionType() == PubSubAction.TYPE_PUBLISH) {
                return true;
            }
        }
        return false;
    }
}
