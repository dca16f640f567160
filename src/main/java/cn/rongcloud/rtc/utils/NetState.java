package cn.rongcloud.rtc.utils;

/**
 * Kind of network the device is connected through, as reported to the engine on a connectivity
 * change.
 */
public enum NetState {
    /**
     * No network is connected at all.
     */
    NONE,
    WIFI,
    MOBILE
}
