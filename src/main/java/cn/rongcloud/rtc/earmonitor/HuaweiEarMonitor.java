/*
 * Drives ear return through HwAudioKit's karaoke feature. init creates the kit and starts its
 * asynchronous initialization. The feature object only appears once the kit's callback reports
 * success, so enable, isSupported and adjustVolume find nothing before then. enable sets normal
 * audio mode, turns the karaoke feature on and starts a SilentPlayer. disable reverses this, and
 * destroy disables, then releases the feature and the kit.
 */
package cn.rongcloud.rtc.earmonitor;

import android.content.Context;
import android.media.AudioManager;
import android.util.Log;

import com.huawei.multimedia.audiokit.interfaces.HwAudioKaraokeFeatureKit;
import com.huawei.multimedia.audiokit.interfaces.HwAudioKit;
import com.huawei.multimedia.audiokit.interfaces.IAudioKitCallback;

public class HuaweiEarMonitor implements EarMonitor {
  private static final String TAG = "HWEarMonitor";
  private HwAudioKaraokeFeatureKit feature;
  private HwAudioKit audioKit;
  private SilentPlayer silentPlayer;
  private boolean enabled = false;
  private Context context;

  @Override
  public boolean isEnabled() {
    return enabled;
  }

  @Override
  public synchronized void init(Context context) {
    // A non-null kit marks an earlier init, so repeated calls keep the first setup.
    if (audioKit != null) {
      Log.d(TAG, "Already initialized.");
      return;
    }
    this.context = context;
    silentPlayer = new SilentPlayer();

    audioKit = new HwAudioKit(context, new IAudioKitCallback() {
      @Override
      public void onResult(int i) {
        // 0: audio kit initialized, 1000: karaoke feature ready
        if (i == 0) {
          Log.d(TAG, "init: AUDIO_KIT_SUCCESS");
          // The feature must be created here, before the karaoke-ready result arrives, because
          // that branch dereferences it.
          feature = (HwAudioKaraokeFeatureKit) audioKit.createFeature(HwAudioKit.FeatureType.HWAUDIO_FEATURE_KARAOKE);
        } else if (i == 1000) {
          feature.setParameter(HwAudioKaraokeFeatureKit.ParameName.CMD_SET_VOCAL_VOLUME_BASE, 100);
          Log.d(TAG, "init: KARAOKE_SUCCESS");
        } else {
          Log.d(TAG, "init: FAILED " + i);
        }
      }
    });
    audioKit.initialize();
  }

  @Override
  public int enable() {
    // Returns -1 both while the feature is not ready yet and when ear return is already on.
    if (feature == null || enabled) {
      Log.e(TAG, "enable: feature is null.");
      return -1;
    }
    if (!feature.isKaraokeFeatureSupport()) {
      Log.e(TAG, "enable: not support.");
      return -1;
    }
    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    audioManager.setMode(AudioManager.MODE_NORMAL);
    if (feature.enableKaraokeFeature(true) != 0) {
      Log.e(TAG, "enable: failed.");
      return -1;
    }
    // enabled is set only after the kit accepts the request, so a failed attempt can be retried.
    enabled = true;

    silentPlayer.play();

    return 0;
  }

  @Override
  public void disable() {
    if (enabled) {
      enabled = false;

      silentPlayer.stop();

      if (feature != null) {
        feature.enableKaraokeFeature(false);
        silentPlayer.stop();
      }
    }
  }

  @Override
  public boolean isSupported() {
    return feature != null && feature.isKaraokeFeatureSupport();
  }


  @Override
  public synchronized void destroy() {
    // Disabling first stops the silent player and the karaoke feature while the feature is still
    // non-null.
    disable();
    if (feature != null) {
      feature.destroy();
      feature = null;
    }
    if (audioKit != null) {
      audioKit.destroy();
      audioKit = null;
    }
    silentPlayer = null;
  }

  @Override
  public void adjustVolume(int percent) {
    if (feature != null) {
      feature.setParameter(HwAudioKaraokeFeatureKit.ParameName.CMD_SET_VOCAL_VOLUME_BASE, percent);
    }
  }

  @Override
  public String toString() {
    return "HuaweiEarMonitor";
  }

}
