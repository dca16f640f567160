/*
 * Stand-in for the device vendor's audio kit (com.huawei.multimedia.audiokit, shipped on the
 * vendor's phones, not part of this build): the karaoke feature (in-ear monitoring of the
 * microphone). Used only by cn.rongcloud.rtc.earmonitor.HuaweiEarMonitor. No audio hardware is
 * driven; the feature keeps its switch and parameters and answers from them.
 */
package com.huawei.multimedia.audiokit.interfaces;

import java.util.EnumMap;
import java.util.Map;

/**
 * Karaoke feature of a HwAudioKit. Calls return 0 on success and a negative code otherwise.
 */
public class HwAudioKaraokeFeatureKit {

    public static final int SUCCESS = 0;
    /** The feature or its kit is destroyed, or the device has no karaoke support. */
    public static final int ERROR_NOT_AVAILABLE = -1;
    /** A parameter value out of range. */
    public static final int ERROR_INVALID_PARAMETER = -2;

    public enum ParameName {
        /** Volume of the monitored voice, 0..100. */
        CMD_SET_VOCAL_VOLUME_BASE
    }

    private final HwAudioKit kit;
    private final Map<ParameName, Integer> parameters = new EnumMap<>(ParameName.class);
    private boolean enabled = false;
    private boolean destroyed = false;

    HwAudioKaraokeFeatureKit(HwAudioKit kit) {
        this.kit = kit;
    }

    public synchronized boolean isKaraokeFeatureSupport() {
        return isUsable();
    }

    /**
     * @return SUCCESS, or ERROR_NOT_AVAILABLE when the feature cannot be used
     */
    public synchronized int enableKaraokeFeature(boolean enable) {
        if (!isUsable()) {
            return ERROR_NOT_AVAILABLE;
        }
        enabled = enable;
        return SUCCESS;
    }

    /**
     * @return SUCCESS, ERROR_NOT_AVAILABLE, or ERROR_INVALID_PARAMETER for a value outside 0..100
     */
    public synchronized int setParameter(ParameName name, int value) {
        if (!isUsable()) {
            return ERROR_NOT_AVAILABLE;
        }
        if (name == null || value < 0 || value > 100) {
            return ERROR_INVALID_PARAMETER;
        }
        parameters.put(name, value);
        return SUCCESS;
    }

    public synchronized void destroy() {
        enabled = false;
        destroyed = true;
        parameters.clear();
    }

    synchronized boolean isDestroyed() {
        return destroyed;
    }

    private boolean isUsable() {
        return !destroyed && kit.isInitialized() && HwAudioKit.deviceSupportsKaraoke();
    }
}
