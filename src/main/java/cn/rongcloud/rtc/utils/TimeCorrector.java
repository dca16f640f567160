/*
 * Paces a loop at a fixed interval against the monotonic elapsedRealtime clock. Each deadline is
 * measured from a base captured on the first call, not from the last wake-up, so sleep overruns do
 * not accumulate. Both methods start that base lazily.
 */
package cn.rongcloud.rtc.utils;

import android.os.SystemClock;

public class TimeCorrector {

    private long baseTime = 0;
    private long elapsedTime = 0;
    private long interval;

    public TimeCorrector(long interval) {
        this.interval = interval;
    }

    /**
     * Example: with interval 20 and base 1000, the third call targets 1060. If the clock already
     * reads 1065 it does not sleep. It returns the running total, 60.
     */
    public long waitToNextInterval() {

        if (baseTime == 0) {
            baseTime = SystemClock.elapsedRealtime();
        }
        elapsedTime += interval;

        long waitTime = baseTime + elapsedTime - SystemClock.elapsedRealtime();
        if (waitTime <= 0) {
            waitTime = 0;
        }
        SystemClock.sleep(waitTime);
        return elapsedTime;
    }

    /**
     * Moves the base itself forward one interval and sleeps until it only when isNeedSleep is set.
     */
    public void increaseTime(boolean isNeedSleep) {
        if (baseTime == 0) {
            baseTime = SystemClock.elapsedRealtime();
        }
        baseTime += interval;

        long waitTime = baseTime - SystemClock.elapsedRealtime();
        FinLog.d("TimeCorrector", "baseTime:" + baseTime + " , waitTime:" + waitTime);
        if (isNeedSleep) {
            if (waitTime <= 0) {
                waitTime = 0;
            }
            SystemClock.sleep(waitTime);
        }
    }
}
