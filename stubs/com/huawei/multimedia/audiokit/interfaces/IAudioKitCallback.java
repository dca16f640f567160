/*
 * Stand-in for the device vendor's audio kit (com.huawei.multimedia.audiokit, shipped on the
 * vendor's phones, not part of this build): the result callback of HwAudioKit. Used only by
 * cn.rongcloud.rtc.earmonitor.HuaweiEarMonitor.
 */
package com.huawei.multimedia.audiokit.interfaces;

/**
 * Receives the results of HwAudioKit: {@link HwAudioKit#AUDIO_KIT_SUCCESS} once the kit is ready,
 * then {@link HwAudioKit#KARAOKE_SUCCESS} when the karaoke feature is ready, or an error code.
 */
public interface IAudioKitCallback {

    void onResult(int result);
}
