/*
 * Stand-in for the media engine (WebRTC-style, native in the product): device codec properties
 * table. There are no hardware codecs here: init() only marks the table as loaded.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

public class MediaCodecProperties {

    private static volatile boolean initialized;

    public static synchronized void init() {
        if (initialized) {
            return;
        }
        initialized = true;
        FinLog.d("MediaCodecProperties", "init (stand-in: no hardware codecs)");
    }
}
