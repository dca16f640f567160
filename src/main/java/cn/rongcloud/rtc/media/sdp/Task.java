/*
 * A unit of work for the consumer thread; unless built as sync, the consumer waits after run until
 * taskDone is called.
 */
package cn.rongcloud.rtc.media.sdp;

public abstract class Task implements Runnable {
    private boolean isSync = false;

    private TaskCustomerThread mCustomerThread;

    public Task() {
        this(false);
    }

    public Task(boolean sync) {
        isSync = sync;
    }

    public void setCustomer(TaskCustomerThread customerThread) {
        mCustomerThread = customerThread;
    }


    /**
     * Called from another thread, it wakes the consumer; with no consumer set, it does nothing.
     */
    public void taskDone() {
        if (mCustomerThread != null) {
            if (mCustomerThread != Thread.currentThread()) {
                if (mCustomerThread != null) {
                    mCustomerThread.notifyTask();
                }
            } else {
                // Finished on the consumer thread itself, so it must not wait
                isSync = true;
            }
        }
    }

    public boolean isSync() {
        return isSync;
    }
}
