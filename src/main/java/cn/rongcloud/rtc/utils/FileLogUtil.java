/*
 * Appends timestamped messages to one log file, but only after setFileLog has turned file logging
 * on; until then write returns at once. The target path is a static field that defaults to
 * RongRTC/Log/Log.log under the external storage root. A non-empty path passed to setFileLog
 * replaces it, and write and delete read it each time they are called. Each write opens the file
 * in append mode, adds one record and closes it again.
 */
package cn.rongcloud.rtc.utils;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogUtil {
    /**
     * Off by default; setFileLog sets it, and nothing in this class clears it.
     */
    private static boolean EnableFileLog = false;
    // 完整日志文件名称
    private static String mLogPath = new StringBuffer()
            .append(Environment.getExternalStorageDirectory().toString() + File.separator)
            .append("RongRTC")
            .append(File.separator)
            .append("Log")
            .append(File.separator)
            .append("Log")
            .append(".log")
            .toString();
    // 日期格式
    private static final String DATEFORMAT = "yyyy-MM-dd";

    /**
     * 启用文件日志，并可指定日志文件路径
     * @param logPath 日志文件完整路径
     */
    public static void setFileLog(String logPath) {
        EnableFileLog = true;
        // A null or empty path still enables logging but keeps the current path.
        if(!TextUtils.isEmpty(logPath)){
            Log.i("FileLogUtil","file log path = "+logPath);
            mLogPath = logPath;
        }
    }

    /**
     * 将日期格式化为yyyy-MM-dd HH:mm:ss
     */
    public static String data_Format(long time) {
        // A new formatter is built on each call and formats in the device's default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return sdf.format(new Date(time));
    }

    /**
     * 删除已经生成的日志文件 信息
     */
    public static void delete() {
        File file = new File(mLogPath);
        File parentFile = file.getParentFile();
        // Missing parent directories are created even when the call only deletes the file.
        parentFile.mkdirs();
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 写日志信息
     */
    public static void write(String msg) {
        if (!EnableFileLog) return;
        FileWriter fileWriter = null;
        try {
            // Each record starts on a new line in the form [yyyy-MM-dd HH:mm:ss][msg].
            StringBuffer sb = new StringBuffer().append("\n").append("[")
                    .append(FileLogUtil.data_Format(System.currentTimeMillis()))
                    .append("]").append("[").append(msg).append("]");
            File file = new File(mLogPath);
            File parentFile = file.getParentFile();
            parentFile.mkdirs();
            if (!file.exists()) {
                file.createNewFile();
            }
            // The true argument appends, so earlier records remain until delete removes the file.
            fileWriter = new FileWriter(file, true);
            fileWriter.append(sb);
            fileWriter.flush();
        } catch (IOException e) {
            // IOExceptions are reported through FinLog instead of being thrown to the caller.
            FinLog.e("FileLogUtil", e.getMessage());
        } finally {
            // Closing in finally releases the file handle even when the append fails.
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
