package cn.rongcloud.rtc.engine.tools;

/**
 * Told the ids of all rooms the user is in (main room first) whenever that set changes.
 */
public interface IRoomIdChangeListener {
    /**
     * roomIds[0] is the main room; each call carries the whole current set.
     */
    void onNotify(String[] roomIds);
}
