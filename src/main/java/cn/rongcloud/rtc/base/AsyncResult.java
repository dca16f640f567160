/*
 * Carries the outcome of an asynchronous call, as data or an error code, and lets one thread block
 * until another thread supplies it. A factory method builds a mutable TemporaryResult, optionally
 * bound to a work thread. The producer calls setAndNotify, which stores the value and unparks that
 * thread. The waiting side then calls waitForGetResult or getResult, which copies the current
 * fields into an immutable AsyncResult. reset puts a TemporaryResult back to its initial error
 * code so it can be used again.
 */
package cn.rongcloud.rtc.base;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.concurrent.locks.LockSupport;

public class AsyncResult<T> {
    private final static String TAG = "DataResult";
    private final T data;
    private final RTCErrorCode errorCode;

    private AsyncResult(T data, RTCErrorCode errorCode) {
        this.data = data;
        this.errorCode = errorCode;
    }

    /**
     * Failure depends only on a non-null error code, so a failed result can still hold data left
     * from an earlier set.
     */
    public boolean isFailed() {
        return errorCode != null;
    }

    public T getData() {
        return data;
    }

    public RTCErrorCode getErrorCode() {
        return errorCode;
    }

    public static <V> TemporaryResult<V> create() {
        return new TemporaryResult<V>(null, null);
    }

    public static <V> TemporaryResult<V> create(Thread workThread) {
        return new TemporaryResult<V>(workThread, null);
    }

    public static <V> TemporaryResult<V> createByCurrentThread() {
        return new TemporaryResult<V>(Thread.currentThread(), null);
    }

    /**
     * A preset error code makes the result report failure unless setAndNotify(T) clears it later;
     * reset brings it back.
     */
    public static TemporaryResult create(Thread workThread, RTCErrorCode errorCode) {
        return new TemporaryResult<Object>(workThread, errorCode);
    }

    public static TemporaryResult create(RTCErrorCode errorCode) {
        return new TemporaryResult<Object>(null, errorCode);
    }


    public static <V> TemporaryResult<V> create(V v) {
        return new TemporaryResult<V>(v);
    }

    public static <V> TemporaryResult<V> create(Thread workThread, V v) {
        return new TemporaryResult<V>(workThread, null, v);
    }

    public static AsyncResult convert(AsyncResult result) {
        return result;
    }

    public static class TemporaryResult<T> {
        public volatile T data;
        public volatile RTCErrorCode errorCode;
        private final Thread workThread;
        /**
         * Only the two-argument private constructor sets this, so reset restores null for results
         * built any other way.
         */
        private RTCErrorCode defaultErrorCode;
        private volatile boolean notified;

        private TemporaryResult(Thread workThread, RTCErrorCode errorCode) {
            this.workThread = workThread;
            this.defaultErrorCode = errorCode;
            this.errorCode = errorCode;
        }

        public TemporaryResult(T data) {
            this.data = data;
            this.workThread = null;
        }

        public TemporaryResult(Thread workThread, RTCErrorCode errorCode, T data) {
            this.data = data;
            this.errorCode = errorCode;
            this.workThread = workThread;
        }

        public synchronized void setAndNotify(T data) {
            this.data = data;
            // Clearing the code turns a result created with a default error into a success:
            // create(t, code) followed by setAndNotify(x) gives isFailed() false.
            this.errorCode = null;
            notifyThread();
        }

        public synchronized void setAndNotify(RTCErrorCode errorCode) {
            // data keeps whatever value it held before, so a failure can carry stale data.
            this.errorCode = errorCode;
            notifyThread();
        }

        public void notifyThread() {
            // The flag is set before unpark, so a waiter that checks it before parking, or that
            // wakes on the permit, finds it true and leaves its loop.
            notified = true;
            if (workThread != null) {
                LockSupport.unpark(workThread);
            }
        }

        /**
         * Parks the calling thread only when a work thread was given, and unpark targets that
         * thread. If setAndNotify already ran, the wait returns at once.
         */
        public AsyncResult<T> waitForGetResult() {
            FinLog.d(TAG, "[waitForGetResult] workThread: " + workThread);
            if (workThread != null) {
                // The loop re-checks after each park because park can return without an unpark. An
                // interrupt ends the wait early, and the result then holds whatever the fields
                // contain at that moment, such as the default error code.
                while (!notified && !Thread.currentThread().isInterrupted()) {
                    LockSupport.park();
                }
            }
            return getResult();
        }

        /**
         * Synchronized with both setters, so data and errorCode are read as a matching pair.
         */
        public synchronized AsyncResult<T> getResult() {
            FinLog.d(TAG, "[getResult] data: " + data + " , errorCode: " + errorCode);
            return new AsyncResult<T>(data, errorCode);
        }

        /**
         * Clears data and the notified flag so the same object can be waited on again.
         */
        public void reset() {
            data = null;
            errorCode = defaultErrorCode;
            notified = false;
        }
    }
}
