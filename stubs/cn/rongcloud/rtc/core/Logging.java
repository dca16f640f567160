/*
 * Stand-in for the media engine (WebRTC-style, native in the product): native trace switch.
 * There is no native tracer here; the requested path and levels are kept and logged.
 */
package cn.rongcloud.rtc.core;

import cn.rongcloud.rtc.utils.FinLog;

import java.util.EnumSet;

public class Logging {

    private static final String TAG = "Logging";

    public enum TraceLevel {
        TRACE_DEFAULT
    }

    private static volatile String tracePath;
    private static volatile EnumSet<TraceLevel> traceLevels = EnumSet.noneOf(TraceLevel.class);

    public static synchronized void enableTracing(String path, EnumSet<TraceLevel> levels) {
        tracePath = path;
        traceLevels = levels == null ? EnumSet.noneOf(TraceLevel.class) : EnumSet.copyOf(levels);
        FinLog.d(TAG, "enableTracing path=" + tracePath + " levels=" + traceLevels);
    }
}
