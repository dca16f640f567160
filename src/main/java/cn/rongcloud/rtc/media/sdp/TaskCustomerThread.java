/*
 * Runs queued tasks one at a time on a named thread, holding its own lock while each task runs and
 * then waiting until the task signals completion, unless the task is sync.
 */
package cn.rongcloud.rtc.media.sdp;

import android.util.Log;

import cn.rongcloud.rtc.utils.FinLog;

public class TaskCustomerThread extends Thread {

    private static final String TAG = "TaskCustomerThread";

    public TaskCustomerThread() {
        super(TAG);
    }

    @Override
    public void run() {
        while (true) {
            FinLog.v(TAG, "run()");
            Task task = MediaServerRTCManager.getInstance().takeTask();
            Log.i(TAG, "task-->" + task);
            // Because run and wait share this lock, a notifyTask from another thread during run
            // blocks until wait releases the lock, so the wake-up is not lost.
            synchronized (this) {
                try {
                    task.run();
                    FinLog.v(TAG, "lockTask wait()");
                    if (!task.isSync()){
                      wait();
                    }
                } catch (InterruptedException e) {
                    FinLog.v(TAG, "lockTask InterruptedException " + e.getMessage());
                    Thread.currentThread().interrupt();
                }
            }
        }
    }

    public void notifyTask() {
        FinLog.v(TAG, "notifyTask()");
        synchronized (this) {
            notifyAll();
        }
    }
}
