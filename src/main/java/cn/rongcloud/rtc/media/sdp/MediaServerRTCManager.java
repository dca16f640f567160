/*
 * Queues SDP tasks for one consumer thread that runs them in order. The shared instance is built
 * at class load, and its constructor starts the consumer, which pulls from the shared instance's
 * queue.
 */
package cn.rongcloud.rtc.media.sdp;

import java.util.concurrent.LinkedBlockingQueue;

public class MediaServerRTCManager {
    private static final String TAG = "MediaServerRTCManager";

    private LinkedBlockingQueue<Task> mTasks;
    private TaskCustomerThread mTaskCustomer;

    private static MediaServerRTCManager instance = new MediaServerRTCManager();

    public MediaServerRTCManager() {
        mTasks = new LinkedBlockingQueue<>();
        mTaskCustomer = new TaskCustomerThread();
        mTaskCustomer.start();
    }

    public static MediaServerRTCManager getInstance() {
        return instance;
    }

    public void init() {
    }

    public void offerTask(Task task) {
        // The consumer is attached first so that taskDone can wake it.
        task.setCustomer(mTaskCustomer);
        mTasks.offer(task);
    }

    public Task takeTask() {
        Task task = null;
        try {
            task = mTasks.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }
        return task;
    }

    public void clearTask() {
        mTasks.clear();
        // Waking the consumer lets it move on if it is waiting on an unfinished task.
        mTaskCustomer.notifyTask();
    }
}
