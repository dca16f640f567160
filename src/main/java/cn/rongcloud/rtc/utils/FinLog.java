/*
 * Prefixes every tag with RTCLog- and forwards the message to android.util.Log. The static
 * logType, which is R_LOG by default and changed through setLogType, picks the routing: R_LOG
 * writes at the matching Android level, NONE and FW_LOG send every level to Log.d, and any other
 * value drops the message.
 */
package cn.rongcloud.rtc.utils;

import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * FinLog是内部日志处理类
 */
public class FinLog {

    public static final int NONE = 0;
    public static final int FW_LOG = 1;
    public static final int R_LOG = 2;

    /**
     * Source-retained marker placed on the type field and the setter parameter.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface LogType {
    }

    private static @LogType
    int logType = R_LOG;

    /**
     * Deprecated alias that logs at debug level.
     */
    @Deprecated
    public static void v (String tag, String log){
        FinLog.d(tag, log);
    }

    public static void i (String tag, String log){
        FinLog.log(tag, log, Log.INFO);
    }

    public static void w (String tag, String log){
        FinLog.log(tag, log, Log.WARN);
    }

    public static void d (String tag, String log){
        FinLog.log(tag, log, Log.DEBUG);
    }

    public static void e(String tag, String log){
        FinLog.log(tag, log, Log.ERROR);
    }

    private static void log(String tag, String log, int level) {
            tag = "RTCLog-" + tag;
            switch (logType) {
                case NONE:
                case FW_LOG:
                    Log.d(tag, log);
                    break;

                case R_LOG:
                    switch (level) {
                        case Log.ERROR:
                            Log.e(tag, log);
                            break;

                        case Log.WARN:
                            Log.w(tag, log);
                            break;

                        case Log.INFO:
                            Log.i(tag, log);
                            break;

                        case Log.DEBUG:
                            Log.d(tag, log);
                            break;

                        default:
                            Log.v(tag, log);
                    }

                    break;

                default:
            }
    }

    /**
     * Affects all later log calls from every caller, since the field is static.
     */
    public static void setLogType(@LogType int type) {
        logType = type;
    }

}
