/*
 * Adapts an IM operation callback to RTC code. It forwards the outcome to an optional
 * IRCRTCResultCallback and, in sync mode, lets the constructing thread park in getResult until
 * onSuccess or onError has run.
 */
package cn.rongcloud.rtc.signal;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.base.AsyncResult;
import cn.rongcloud.rtc.base.RTCErrorCode;

import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;

import java.util.concurrent.locks.LockSupport;

public class SyncIMOperationCallback extends IRongCoreCallback.OperationCallback {
    private IRCRTCResultCallback mCallback;
    private AsyncResult.TemporaryResult mRes;
    private boolean mIsSync = true;
    private Thread mThread;
    /**
     * Volatile so the parked thread sees the write made on the callback thread. It is set after
     * the callback and the result, so getResult reads the final state.
     */
    private volatile boolean mDone;

    public SyncIMOperationCallback (boolean isSync, IRCRTCResultCallback callback) {
        mRes = AsyncResult.create();
        mCallback = callback;
        mIsSync = isSync;
        if (mIsSync) {
            // Only this thread is unparked, so getResult must run on it to be woken.
            mThread = Thread.currentThread();
        }
    }

    @Override
    public void onSuccess() {
        if (mCallback != null) {
            mCallback.onSuccess();
        }
        mDone = true;
        if (mIsSync) {
            LockSupport.unpark(mThread);
        }
    }

    @Override
    public void onError(IRongCoreEnum.CoreErrorCode errorCode) {
        // The integer value of the core error code is looked up as an RTCErrorCode before it is
        // stored and passed on.
        RTCErrorCode error = RTCErrorCode.valueOf(errorCode.getValue());
        mRes.setAndNotify(error);
        if (mCallback != null) {
            mCallback.onFailed(error);
        }
        mDone = true;
        if (mIsSync) {
            LockSupport.unpark(mThread);
        }
    }


    /**
     * LockSupport.park can return spuriously or before the callback fires, so the wait loops until
     * the callback has run. If unpark ran before park, park returns at once.
     */
    public AsyncResult getResult() {
        if (mIsSync) {
            boolean interrupted = false;
            while (!mDone) {
                LockSupport.park(this);
                // Thread.interrupted clears the flag so the loop keeps waiting; the flag is
                // restored after the loop.
                if (Thread.interrupted()) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
        return mRes.getResult();

    }

}
