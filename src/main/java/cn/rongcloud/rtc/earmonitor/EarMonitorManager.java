/*
 * Picks one ear monitor for the device and routes enable, disable and release calls to it. init
 * chooses an implementation from Build.MANUFACTURER and from whether the HwAudioKit class can be
 * loaded, then initializes it with the context. enable reports each request, and it swaps an
 * unsupported monitor for DefaultEarMonitor before enabling. enable needs init to have run first;
 * otherwise it only reports an error.
 */
package cn.rongcloud.rtc.earmonitor;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import cn.rongcloud.rtc.module.AudioDeviceManager;
import cn.rongcloud.rtc.utils.ReportUtil;

public class EarMonitorManager {

  private static final String TAG = "EarMonitorManager";
  private EarMonitor earMonitor;
  private AudioDeviceManager mAudioDeviceManager;

  public void init(Context context, AudioDeviceManager deviceManager) {
    mAudioDeviceManager = deviceManager;
    EarMonitor monitor = findEarMonitor(deviceManager);
    monitor.init(context);
    earMonitor = monitor;
  }

  private EarMonitor findEarMonitor(AudioDeviceManager deviceManager) {
    EarMonitor anEarMonitor = null;

    String manufacturer = Build.MANUFACTURER.trim();
    Log.d(TAG, "findEarMonitor: manufacturer=" + manufacturer);
    // contains is case-sensitive, so "vivo" matches while "Vivo" does not.
    if (manufacturer.contains("vivo")) {
      anEarMonitor = new VivoEarMonitor();
    } else if (manufacturer.contains("HUAWEI") && checkHwAudioKitExist()) {
      anEarMonitor = new HuaweiEarMonitor();
    }

    if (anEarMonitor == null) {
      anEarMonitor = new DefaultEarMonitor(deviceManager);
      earMonitor = anEarMonitor;
    }
    Log.d(TAG, "findEarMonitor: " + anEarMonitor.getClass().getCanonicalName());
    return anEarMonitor;
  }


  public void release() {
    // The field is cleared before destroy runs, so a second release only logs and never destroys
    // twice.
    EarMonitor temp = earMonitor;
    earMonitor = null;
    if (temp != null) {
      temp.destroy();
    } else {
      Log.e(TAG, "destroyEarMonitor: already destroyed.");
    }
  }

  public void enable(boolean enable) {
    ReportUtil.appTask(ReportUtil.TAG.ENABLE_EAR_MONITOR, "enable", enable);
    EarMonitor temp = earMonitor;
    if (temp == null) {
      ReportUtil.appError(ReportUtil.TAG.ENABLE_EAR_MONITOR, "msg", "earMonitor is null.");
      return;
    }
    if (enable) {
      // Support is checked at enable time, so a vendor monitor whose feature never became ready is
      // destroyed and replaced here.
      if (!temp.isSupported()) {
        temp.destroy();
        ReportUtil.appStatus(ReportUtil.TAG.ENABLE_EAR_MONITOR, "msg", temp + " change to default.");
        temp = new DefaultEarMonitor(mAudioDeviceManager);
        earMonitor = temp;
      }
      if (temp.enable() != 0) {
        ReportUtil.appError(ReportUtil.TAG.ENABLE_EAR_MONITOR, "msg", "EarMonitor.enable() returned false.");
      }
    } else {
      temp.disable();
    }
  }


  private boolean checkHwAudioKitExist() {
    try {
      // Looking the class up by name turns a missing audio kit library into false, instead of a
      // failure when HuaweiEarMonitor is built.
      Class.forName("com.huawei.multimedia.audiokit.interfaces.HwAudioKit");
      return true;
    } catch (ClassNotFoundException e) {
      return false;
    }
  }

}
