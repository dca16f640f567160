package cn.rongcloud.rtc.engine.tools.multiroom;

import cn.rongcloud.rtc.utils.FinLog;

/**
 * Base of the per-room-set data held by MultiRoomManager. Each element clears its own data in
 * release() after calling this one.
 */
public abstract class AbstractMultipleRoom {
    private static final String TAG = "AbstractMultipleRoom";

    public void release() {
        // getClass() is the runtime subclass, so the log names the element actually released.
        FinLog.d(TAG, "release : " + getClass().getSimpleName());
    }
}
