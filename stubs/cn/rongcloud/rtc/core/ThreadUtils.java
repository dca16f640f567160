/*
 * Stand-in for the media engine (WebRTC-style, native in the product): thread helpers.
 * Real: runs a task at the front of a Handler's queue and blocks (uninterruptibly) until it ran.
 */
package cn.rongcloud.rtc.core;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;

public class ThreadUtils {

    /**
     * Runs the task on the handler's thread (directly when already on it) and waits for it; an
     * exception thrown by the task is rethrown here.
     */
    public static void invokeAtFrontUninterruptibly(Handler handler, final Runnable runner) {
        if (handler.getLooper() == Looper.myLooper()) {
            runner.run();
            return;
        }
        final CountDownLatch done = new CountDownLatch(1);
        final RuntimeException[] failure = new RuntimeException[1];
        boolean posted = handler.postAtFrontOfQueue(new Runnable() {
            @Override
            public void run() {
                try {
                    runner.run();
                } catch (RuntimeException e) {
                    failure[0] = e;
                } finally {
                    done.countDown();
                }
            }
        });
        if (!posted) {
            throw new IllegalStateException("The handler's looper is not running");
        }
        boolean interrupted = false;
        while (true) {
            try {
                done.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        if (failure[0] != null) {
            RuntimeException rethrown = new RuntimeException(failure[0]);
            // WebRTC gives the wrapper the task's stack frames joined to the caller's; this stub
            // gives it none.
            rethrown.setStackTrace(new StackTraceElement[0]);
            throw rethrown;
        }
    }
}
