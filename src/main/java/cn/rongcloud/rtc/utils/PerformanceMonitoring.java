/*
 * Samples CPU usage each time countCpuData is called. On Android O and later it stores in mCpuRate
 * the median of five per-core frequency samples from DeviceUtils. Earlier versions read /proc/stat
 * and this process's /proc/<pid>/stat and derive system and app busy percentages from the change
 * since the previous call. The stat files stay open between calls and are rewound each time;
 * relase closes them, so the next count reopens them.
 */
package cn.rongcloud.rtc.utils;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.RandomAccessFile;

public class PerformanceMonitoring {

    private float mProcRate;
    private float mAppRate;

    private long   mTotal,    mWork,    mTotalPre,    mWorkPre,    mTotalT,    mWorkT;
    private long   mAppWork,  mAppWorkPre,    mAppWorkT;
    private final int mPid;
    private String[] mSa;
    private RandomAccessFile mProcStatFile, mAppStatFile;
    private final boolean mAboveAndroidO;
    private float mCpuRate;

    public PerformanceMonitoring(int pid) {
        mAboveAndroidO = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
        mPid = pid;
    }

    public void countCpuData() {
        if (mAboveAndroidO) {
            onCountCpuDataForO();
        } else {
            onCountCpuData();
        }
    }

    private void onCountCpuDataForO() {
        mCpuRate = DeviceUtils.getProcessCpuRate(5);
    }

    private void onCountCpuData() {
        try {
            if (mProcStatFile == null || mAppStatFile == null) {
                mProcStatFile = new RandomAccessFile("/proc/stat", "r");
                mAppStatFile = new RandomAccessFile("/proc/" + mPid + "/stat", "r");
            } else {
                mProcStatFile.seek(0L);
                mAppStatFile.seek(0L);
            }
            // 空格分隔的字符串数组
            mSa = mProcStatFile.readLine().split("[ ]+", 9);
            // On the aggregate cpu line, fields 1–3 are user, nice and system time and fields 4–7
            // are idle, iowait, irq and softirq, all in clock ticks.
            mWork = toLong(mSa[1]) + toLong(mSa[2]) + toLong(mSa[3]);
            // Since mTotal includes the work fields, the rates below are work divided by all time.
            mTotal = mWork + toLong(mSa[4]) + toLong(mSa[5]) + toLong(mSa[6]) + toLong(mSa[7]);
            mSa = mAppStatFile.readLine().split("[ ]+", 18);
            // Fields 13–16 of the process stat line are utime, stime, cutime and cstime.
            mAppWork = toLong(mSa[13]) + toLong(mSa[14]) + toLong(mSa[15]) + toLong(mSa[16]);

            // A zero previous total means there is no baseline yet, so the first call only records
            // one and both rates stay 0.
            if (mTotalPre != 0) {
                mTotalT = mTotal - mTotalPre;
                mWorkT = mWork - mWorkPre;
                mAppWorkT = mAppWork - mAppWorkPre;

                // Rates are deltas over total ticks, clamped to 0–100: 250 busy ticks and 50 app
                // ticks out of 1000 give 25% and 5%.
                mProcRate = restrictPercentage(mWorkT * 100.f / mTotalT);
                mAppRate = restrictPercentage(mAppWorkT * 100.f / mTotalT);
            }

            mTotalPre = mTotal;
            mWorkPre = mWork;
            mAppWorkPre = mAppWork;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Float restrictPercentage(float value) {
        if (value > 100) {
            return 100.f;
        } else if (value < 0) {
            return 0.f;
        }
        return value;
    }

    /**
     * Fields that cannot be parsed count as 0.
     */
    private Long toLong(String src) {
        try {
            return Long.parseLong(src);
        } catch (NumberFormatException exception) {
            exception.printStackTrace();
        }
        return 0L;
    }

    public void relase() {
        close(mProcStatFile);
        close(mAppStatFile);
        mProcStatFile = null;
        mAppStatFile = null;
    }

    private void close(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isAboveAndroidO() {
        return mAboveAndroidO;
    }

    public float getProcRate() {
        return mProcRate;
    }

    public float getAppRate() {
        return mAppRate;
    }

    public float getCpuRate() {
        return mCpuRate;
    }
}
