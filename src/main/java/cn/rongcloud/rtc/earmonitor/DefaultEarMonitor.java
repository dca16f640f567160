/*
 * Fallback ear monitor that turns ear return on and off by setting echo on the audio device module
 * it reaches through the given AudioDeviceManager. It keeps no enabled state of its own.
 */
package cn.rongcloud.rtc.earmonitor;

import android.content.Context;

import cn.rongcloud.rtc.module.AudioDeviceManager;

public class DefaultEarMonitor implements EarMonitor {

  private AudioDeviceManager audioDeviceManager;


  public DefaultEarMonitor(AudioDeviceManager audioDeviceManager) {
    this.audioDeviceManager = audioDeviceManager;
  }

  @Override
  public void init(Context context) {
  }

  @Override
  public boolean isEnabled() {
    return false;
  }

  @Override
  public int enable() {
    audioDeviceManager.getAudioDeviceModule().setEcho(true);
    return 0;
  }

  @Override
  public void disable() {
    audioDeviceManager.getAudioDeviceModule().setEcho(false);
  }

  @Override
  public boolean isSupported() {
    // Returning true keeps EarMonitorManager.enable from replacing this monitor with a new default
    // one.
    return true;
  }

  @Override
  public void adjustVolume(int volume) {
  }

  @Override
  public void destroy() {

  }

  @Override
  public String toString() {
    return "DefaultEarMonitor";
  }
}
