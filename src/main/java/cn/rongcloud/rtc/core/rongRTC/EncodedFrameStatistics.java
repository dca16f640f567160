/*
 * Keeps a synchronized sliding window of recent frame events, true for input or over frames and
 * false for drops, and reports the dropped share of that window.
 */
package cn.rongcloud.rtc.core.rongRTC;

import java.util.LinkedList;

public class EncodedFrameStatistics {

    private LinkedList<Boolean> frameList = new LinkedList<>();
    private static final int ENCODED_NUMS = 20;

    private int overFrame;
    private int timeOutFrame;

    public synchronized void reportDropFrame() {
        // Evicting the oldest entry and decrementing its counter keeps both counts equal to the
        // list contents; drop and over reports evict only above 20 entries, input reports only
        // above 30.
        if (frameList.size() > ENCODED_NUMS) {
            Boolean flag = frameList.pop();
            if (flag) {
                overFrame--;
            } else {
                timeOutFrame--;
            }
        }
        timeOutFrame++;
        frameList.offer(false);
    }

    public synchronized void reportInputFrame() {
        if (frameList.size() > ENCODED_NUMS + 10) {
            Boolean flag = frameList.pop();
            if (flag) {
                overFrame--;
            } else {
                timeOutFrame--;
            }
        }
        overFrame++;
        frameList.offer(true);
    }

    public synchronized void reportOverFrame() {
        if (frameList.size() > ENCODED_NUMS) {
            Boolean flag = frameList.pop();
            if (flag) {
                overFrame--;
            } else {
                timeOutFrame--;
            }
        }
        overFrame++;
        frameList.offer(true);
    }

    public synchronized float getFrameDropRate() {
        // For example 3 drops and 17 other entries give 3/20 = 0.15; with no reports both counts
        // are zero and the float division gives NaN.
        return (float) timeOutFrame / (timeOutFrame + overFrame);
    }
}
