// Stand-in for the IM client library: io.rong.common.RLog, the library's log facade (writes to
// android.util.Log, falling back to stderr where the Android log is not available).
package io.rong.common;

import android.util.Log;

public class RLog {

    private RLog() {
    }

    public static void v(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void d(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void e(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void e(String tag, String msg, Throwable tr) {
        write(Log.ERROR, tag, msg, tr);
    }

    private static void write(int level, String tag, String msg, Throwable tr) {
        try {
            Log.println(level, "IM-" + tag, tr == null ? String.valueOf(msg)
                    : msg + '\n' + Log.getStackTraceString(tr));
        } catch (Throwable t) {
            // Outside an Android runtime (plain JVM) the native log is missing.
            System.err.println("IM-" + tag + ": " + msg);
            if (tr != null) {
                tr.printStackTrace();
            }
        }
    }
}
