/*
 * Drives ear return through VivoKTVHelper, which init obtains once along with the AudioManager and
 * a SilentPlayer. enable checks karaoke support, sets normal audio mode, opens the KTV device with
 * feedback on and starts silent playback. disable turns feedback off, closes the device and stops
 * the player. destroy disables and then closes the device and drops the helper.
 */
package cn.rongcloud.rtc.earmonitor;

import android.content.Context;
import android.media.AudioManager;

public class VivoEarMonitor implements EarMonitor {
  private VivoKTVHelper ktvHelper;
  private SilentPlayer silentPlayer;
  private AudioManager audioManager;
  private boolean enabled = false;


  /**
   * 初始化
   *
   * @param context 上下文
   */
  @Override
  public void init(Context context) {
    // A non-null helper marks an earlier init, so later calls reuse the first AudioManager and
    // player.
    if (this.ktvHelper == null) {
      audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
      this.ktvHelper = VivoKTVHelper.getInstance(context);
      silentPlayer = new SilentPlayer();
    }
  }

  @Override
  public void destroy() {
    disable();
    if (this.ktvHelper != null) {
      ktvHelper.closeKTVDevice();
      ktvHelper = null;
    }
  }

  /**
   * 查询耳返是否已使能
   *
   * @return 耳返是否已经使能
   */
  @Override
  public boolean isEnabled() {
    return enabled;
  }

  /**
   * 启用耳返功能
   *
   */
  @Override
  public int enable() {
    if (enabled || ktvHelper == null) {
      return -1;
    }
    if (!ktvHelper.isDeviceSupportKaraoke()) {
      return -1;
    }

    audioManager.setMode(AudioManager.MODE_NORMAL);
    ktvHelper.setCustomMode(7);
    //开启耳返
    ktvHelper.openKTVDevice();
    ktvHelper.setPlayFeedbackParam(1);
    silentPlayer.play();
    enabled = true;
    return 0;
  }

  /**
   * 关闭耳返功能
   */
  @Override
  public void disable() {
    // Only an enabled monitor is torn down, so a second disable does nothing.
    if (!enabled) {
      return;
    }
    enabled = false;
    silentPlayer.stop();

    if (ktvHelper != null) {
      ktvHelper.setPlayFeedbackParam(0);
      ktvHelper.closeKTVDevice();
    }
  }

  /**
   * 查询耳返是否支持
   *
   * @return 耳返是否支持
   */
  @Override
  public boolean isSupported() {
    return ktvHelper != null && ktvHelper.isDeviceSupportKaraoke();
  }

  /**
   * 调整耳返声音
   * @param percent 百分比
   */
  @Override
  public void adjustVolume(int percent) {
    if(ktvHelper != null){
      // Maps 0 to 100 onto 0 to 15 with truncation. For example, 50 gives 50 / 100.0 * 15 = 7.5,
      // cast to 7.
      int volumeParam = (int)(percent/100.0f * 15);
      ktvHelper.setMicVolParam(volumeParam);
    }
  }

  @Override
  public String toString() {
    return "VivoEarMonitor";
  }
}
