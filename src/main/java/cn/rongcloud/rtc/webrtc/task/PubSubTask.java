package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.api.callback.IRCRTCFailedCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One publish/subscribe job. handleTask blocks (it waits on the media server and the IM signal),
 * so PubSubTaskQueue runs it on its own worker thread. The callback gets exactly one answer: the
 * task's result, or CANCEL_OPERATOR when the task is dropped before it runs.
 */
public abstract class PubSubTask {
    private static final String TAG = "PubSubTask";

    private final IRCRTCFailedCallback mCallback;
    /**
     * Set once by whichever of run and cancel finishes first; this gives the callback its single
     * answer.
     */
    private final AtomicBoolean mFinished = new AtomicBoolean(false);

    /**
     * @param callback an IRCRTCResultDataCallback (gets the result data), an IRCRTCResultCallback
     *                 (gets a plain success), or any failed-only callback; may be null
     */
    public PubSubTask(IRCRTCFailedCallback callback) {
        mCallback = callback;
    }

    /**
     * Does the work on the queue's worker thread and returns its outcome.
     */
    protected abstract AsyncResult handleTask();

    /**
     * Runs the task and hands the outcome to the callback. An exception thrown by handleTask is a
     * failure with UnknownError.
     */
    void run() {
        // A task cancelled before the worker reached it is skipped without calling handleTask.
        if (mFinished.get()) {
            return;
        }
        AsyncResult result;
        try {
            result = handleTask();
        } catch (Exception e) {
            FinLog.e(TAG, "handleTask failed: " + e);
            result = AsyncResult.create(RTCErrorCode.UnknownError).getResult();
        }
        // A null outcome also becomes UnknownError, so the callback still gets an answer.
        if (result == null) {
            result = AsyncResult.create(RTCErrorCode.UnknownError).getResult();
        }
        finish(result);
    }

    /**
     * Answers CANCEL_OPERATOR unless the task has already answered.
     */
    void cancel() {
        finish(AsyncResult.create(RTCErrorCode.CANCEL_OPERATOR).getResult());
    }

    @SuppressWarnings("unchecked")
    private void finish(AsyncResult result) {
        // run on the worker can race cancel from stop or clearTask on another thread; only the
        // first one to get here answers.
        if (!mFinished.compareAndSet(false, true)) {
            return;
        }
        IRCRTCFailedCallback callback = mCallback;
        if (callback == null) {
            return;
        }
        try {
            // A callback of neither result kind gets no call on success.
            if (result.isFailed()) {
                callback.onFailed(result.getErrorCode());
            } else if (callback instanceof IRCRTCResultDataCallback) {
                ((IRCRTCResultDataCallback) callback).onSuccess(result.getData());
            } else if (callback instanceof IRCRTCResultCallback) {
                ((IRCRTCResultCallback) callback).onSuccess();
            }
        } catch (Exception e) {
            // Exceptions from the user's callback are logged and swallowed, so they never reach
            // the queue's worker loop.
            FinLog.e(TAG, "callback failed: " + e);
        }
    }
}
