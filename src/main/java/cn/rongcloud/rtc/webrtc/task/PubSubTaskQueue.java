package cn.rongcloud.rtc.webrtc.task;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs publish/subscribe tasks one after another, in the order they were offered, on a single
 * worker thread of its own (never on the engine thread: the tasks block). The thread starts with
 * the first task and ends after stop.
 */
public class PubSubTaskQueue {
    private static final String TAG = "PubSubTaskQueue";
    /**
     * Only numbers thread names; guarded by the synchronized nextThreadNumber.
     */
    private static int sThreadCount = 0;

    private final Object mLock = new Object();
    private final LinkedList<PubSubTask> mTasks = new LinkedList<>();
    private Thread mWorker;
    /**
     * Once true it is never reset, so a stopped queue cannot be restarted.
     */
    private boolean mStopped;
    private Runnable mOnStopped;

    public PubSubTaskQueue() {
    }

    /**
     * Queues a task behind the ones already offered. After stop the task is cancelled at once.
     */
    public void offerTask(PubSubTask task) {
        if (task == null) {
            return;
        }
        synchronized (mLock) {
            if (!mStopped) {
                mTasks.offer(task);
                ensureWorker();
                // Wakes the worker if it is waiting on an empty queue.
                mLock.notifyAll();
                return;
            }
        }
        // Cancelled outside mLock, so the callback runs without holding the queue lock.
        FinLog.w(TAG, "offerTask after stop, task cancelled");
        task.cancel();
    }

    /**
     * Drops the tasks that have not started yet; each of them answers CANCEL_OPERATOR. The running
     * task goes on.
     */
    public void clearTask() {
        List<PubSubTask> dropped;
        synchronized (mLock) {
            // Copy, then cancel outside the lock, so a callback that offers a new task does not
            // change the list being walked.
            dropped = new ArrayList<>(mTasks);
            mTasks.clear();
        }
        for (PubSubTask task : dropped) {
            task.cancel();
        }
    }

    /**
     * Stops the queue: pending tasks answer CANCEL_OPERATOR, the running task's wait is woken so
     * that it ends with CANCEL_OPERATOR, and onStopped runs on the worker thread once the running
     * task has returned (at once on the calling thread if nothing runs). Does not block.
     */
    public void stop(Runnable onStopped) {
        List<PubSubTask> dropped;
        Thread worker;
        boolean runNow;
        synchronized (mLock) {
            if (mStopped) {
                runNow = false;
                worker = null;
                dropped = new ArrayList<>();
                FinLog.w(TAG, "stop called twice");
            } else {
                mStopped = true;
                dropped = new ArrayList<>(mTasks);
                mTasks.clear();
                worker = mWorker;
                // A worker that was never started or has already ended cannot run onStopped, so it
                // runs here instead.
                if (worker != null && worker.isAlive()) {
                    mOnStopped = onStopped;
                    runNow = false;
                } else {
                    runNow = true;
                }
                // Wakes a waiting worker so it sees mStopped and leaves its loop.
                mLock.notifyAll();
            }
        }
        for (PubSubTask task : dropped) {
            task.cancel();
        }
        if (worker != null) {
            // The tasks wait with LockSupport.park on the worker thread until their result is set
            // or the thread is interrupted; interrupting ends that wait and the waiting call
            // reports CANCEL_OPERATOR.
            worker.interrupt();
        }
        // A second stop never runs its onStopped.
        if (runNow && onStopped != null) {
            onStopped.run();
        }
    }

    private void ensureWorker() {
        if (mWorker != null) {
            return;
        }
        mWorker = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "RCPubSubTaskQueue-" + nextThreadNumber());
        // Daemon, so a queue that is never stopped does not keep the process alive.
        mWorker.setDaemon(true);
        mWorker.start();
    }

    private static synchronized int nextThreadNumber() {
        return ++sThreadCount;
    }

    private void loop() {
        while (true) {
            PubSubTask task;
            synchronized (mLock) {
                while (!mStopped && mTasks.isEmpty()) {
                    try {
                        mLock.wait();
                    } catch (InterruptedException e) {
                        // Only stop ends the worker.
                    }
                }
                // Stop wins over anything still queued; stop has already cancelled those tasks.
                if (mStopped) {
                    break;
                }
                task = mTasks.poll();
            }
            // Runs outside mLock, so offerTask, clearTask and stop are not blocked by a long task.
            task.run();
        }
        Runnable onStopped;
        synchronized (mLock) {
            onStopped = mOnStopped;
            mOnStopped = null;
        }
        if (onStopped != null) {
            try {
                onStopped.run();
            } catch (Exception e) {
                FinLog.e(TAG, "onStopped failed: " + e);
            }
        }
        FinLog.d(TAG, "worker ended");
    }
}
