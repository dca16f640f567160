package cn.rongcloud.rtc.utils;

import android.os.Build;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;

public class DeviceUtils {

  private static final String TAG = "DeviceUtils";


  /**
   * @param during 采样周期
   * */
  public static float getProcessCpuRate(int during) {
    //记录采样时间
    long alpha = System.currentTimeMillis();
    long tempCpuCurFreq = 0;
    long maxCpuCurFreq = 0;
    long minCpuCurFreq = 0;
    int CpuNum = getNumberOfCPUCores();
    float[] cpuSumFreq = new float[during];
    for (int i = 0; i < during; i++) {
      // Each core contributes equally; a core at its minimum frequency adds 0 and one at its
      // maximum adds 100/CpuNum.
      float share = 1.0f / CpuNum;
      float sum = 0;
      for (int j = 0; j < CpuNum; j++) {
        tempCpuCurFreq = getAvaiableCoreCurFreq(j);
        maxCpuCurFreq = getCoreMaxFreq(j);
        minCpuCurFreq = getCoreMinFreq(j);
        // Any core whose frequency files cannot be read makes the whole result 0.
        if (maxCpuCurFreq == 0)
          return 0;
        if ((maxCpuCurFreq - minCpuCurFreq) == 0)
          return 0;
        // With 4 cores, a core at 1.5 GHz in a 0.5 to 2.5 GHz range adds 100 * 0.25 * 0.5 = 12.5.
        sum += 100.0f * share * (tempCpuCurFreq - minCpuCurFreq) / (maxCpuCurFreq - minCpuCurFreq);
      }
      cpuSumFreq[i] = sum;
    }
    // Sorting and taking the middle sample gives the median of the `during` samples; `during` must
    // be at least 1.
    Arrays.sort(cpuSumFreq);
    //选取中间采样结果作为返回值
    return cpuSumFreq[(during - 1) / 2];
  }


  //获取CPU最小频率（单位KHZ
  public static long getCoreMinFreq(int coreIndex) {
    String result = readProcFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_min_freq");
    if (TextUtils.isEmpty(result)) {
      return 0;
    }
    // Throws NumberFormatException if the file holds non-numeric text.
    return  Long.parseLong(result);
  }

  /**
   * 获取CPU最大频率（单位KHZ）
   */
  public static long getCoreMaxFreq(int coreIndex) {
    String result = readProcFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/cpuinfo_max_freq");
    if (TextUtils.isEmpty(result)) {
      return 0;
    }
    return  Long.parseLong(result);
  }

  /**
   * 实时获取CPU当前频率（单位KHZ）
   */
  public static long getAvaiableCoreCurFreq(int coreIndex) {
    String result = readProcFile("/sys/devices/system/cpu/cpu" + coreIndex + "/cpufreq/scaling_cur_freq");
    if (TextUtils.isEmpty(result)) {
      return 0;
    }
    return  Long.parseLong(result);
  }

  /**
   * Gets the number of cores available in this device, across all processors.
   * Requires: Ability to peruse the filesystem at "/sys/devices/system/cpu"
   *
   * @return The number of cores, or -1 if failed to get result
   */
  public static int getNumberOfCPUCores() {
    if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
      // Treated as single core on Gingerbread and below
      return 1;
    }
    int cores;
    try {
      // Files in the kernel's range format, such as "0-7", are tried first; the cpu directory
      // listing is the last fallback.
      cores = getCoresFromFileInfo("/sys/devices/system/cpu/possible");
      if (cores == -1) {
        cores = getCoresFromFileInfo("/sys/devices/system/cpu/present");
      }
      if (cores == -1) {
        cores = getCoresFromCPUFileList();
      }
    } catch (SecurityException e) {
      cores = -1;
    } catch (NullPointerException e) {
      cores = -1;
    }
    return cores;
  }

  /**
   * Method for reading the number of cores from the file provided by the kernel.
   *
   * @param fileLocation The location of the file containing the number of cores
   * @return The number of cores, or -1 if failed to get result
   */
  private static int getCoresFromFileInfo(String fileLocation) {
    InputStream is = null;
    BufferedReader buf = null;
    try {
      is = new FileInputStream(fileLocation);
      buf = new BufferedReader(new InputStreamReader(is));
      String fileContents = buf.readLine();

      return getCoresFromFileString(fileContents);
    } catch (IOException e) {
      return -1;
    } finally {
      closeStream(is);
      closeStream(buf);
    }
  }

  private static void closeStream(Closeable stream) {
    if (stream != null) {
      try {
        stream.close();
      } catch (IOException e) {
      }
    }
  }

  /**
   * Converts from a CPU core range (for example, "0-3" for a quad-core device) to the number of
   * cores (for our example, it would be "4");
   */
  private static int getCoresFromFileString(String str) {
    // Only ranges starting at 0 are accepted; lists such as "0,2-3" return -1.
    if (str == null || !str.matches("0-[\\d]+$")) {
      return -1;
    }
    return Integer.valueOf(str.substring(2)) + 1;
  }

  /**
   * @return The number of cores
   */
  private static int getCoresFromCPUFileList() {
    // Fall back to using the number of files in /sys/devices/system/cpu
    File dir = new File("/sys/devices/system/cpu");
    return dir.listFiles(CPU_FILTER).length;
  }

  private static final FileFilter CPU_FILTER = new FileFilter() {
    @Override public boolean accept(File pathname) {
      String path = pathname.getName();
      // accepts "cpu" followed only by digits
      if (path.startsWith("cpu")) {
        // Entries such as cpufreq or cpuidle fail because of their non-digit suffix, while cpu0
        // and cpu12 pass.
        for (int i = 3; i < path.length(); i++) {
          if (!Character.isDigit(path.charAt(i))) {
            return false;
          }
        }
        return true;
      }
      return false;
    }
  };


  /**
   * read cpu file
   * @param path cpu path
   * */
  private static String readProcFile(String path) {
    InputStream is = null;
    // The result is empty on read failure, or null for an empty file; callers test with
    // TextUtils.isEmpty.
    String result = "";
    BufferedReader reader = null;
    try {
      is = new FileInputStream(path);
      reader = new BufferedReader(new InputStreamReader(is));
      result = reader.readLine();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      closeStream(is);
      closeStream(reader);
    }
    return result;
  }
}
