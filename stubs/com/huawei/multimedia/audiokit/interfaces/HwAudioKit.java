/*
 * Stand-in for the device vendor's audio kit (com.huawei.multimedia.audiokit, shipped on the
 * vendor's phones, not part of this build). Used only by
 * cn.rongcloud.rtc.earmonitor.HuaweiEarMonitor, which EarMonitorManager picks when
 * Build.MANUFACTURER contains "HUAWEI". The kit has no service behind it: it answers inline from
 * its own state, and the device counts as supporting karaoke when Build.MANUFACTURER names the
 * vendor (HUAWEI or HONOR, any case).
 */
package com.huawei.multimedia.audiokit.interfaces;

import android.content.Context;
import android.os.Build;

/**
 * Entry point of the audio kit: initialize() reports through the callback, createFeature() hands
 * out feature objects while the kit is initialized.
 */
public class HwAudioKit {

    /** The kit is ready; features can be created. */
    public static final int AUDIO_KIT_SUCCESS = 0;
    /** The kit cannot be used (initialize() after destroy()). */
    public static final int AUDIO_KIT_ERROR = -1;
    /** The karaoke feature is ready. */
    public static final int KARAOKE_SUCCESS = 1000;
    /** The device has no karaoke support. */
    public static final int KARAOKE_NOT_SUPPORTED = 1001;

    public enum FeatureType {
        HWAUDIO_FEATURE_KARAOKE
    }

    private final Context context;
    private final IAudioKitCallback callback;
    private boolean initialized = false;
    private boolean destroyed = false;
    private HwAudioKaraokeFeatureKit karaoke;

    public HwAudioKit(Context context, IAudioKitCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Reports AUDIO_KIT_SUCCESS (then KARAOKE_SUCCESS or KARAOKE_NOT_SUPPORTED) to the callback,
     * on the calling thread; after destroy() it reports AUDIO_KIT_ERROR.
     */
    public void initialize() {
        synchronized (this) {
            if (!destroyed) {
                initialized = true;
            }
        }
        if (callback == null) {
            return;
        }
        if (!isInitialized()) {
            callback.onResult(AUDIO_KIT_ERROR);
            return;
        }
        callback.onResult(AUDIO_KIT_SUCCESS);
        callback.onResult(deviceSupportsKaraoke() ? KARAOKE_SUCCESS : KARAOKE_NOT_SUPPORTED);
    }

    /**
     * @return the feature object (one per kit), or null when the kit is not initialized or is
     *     destroyed
     */
    public synchronized HwAudioKaraokeFeatureKit createFeature(FeatureType type) {
        if (!initialized || destroyed || type != FeatureType.HWAUDIO_FEATURE_KARAOKE) {
            return null;
        }
        if (karaoke == null || karaoke.isDestroyed()) {
            karaoke = new HwAudioKaraokeFeatureKit(this);
        }
        return karaoke;
    }

    /**
     * Ends the kit; its features stop working.
     */
    public void destroy() {
        HwAudioKaraokeFeatureKit feature;
        synchronized (this) {
            destroyed = true;
            initialized = false;
            feature = karaoke;
            karaoke = null;
        }
        if (feature != null) {
            feature.destroy();
        }
    }

    synchronized boolean isInitialized() {
        return initialized && !destroyed;
    }

    static boolean deviceSupportsKaraoke() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toUpperCase();
        return manufacturer.contains("HUAWEI") || manufacturer.contains("HONOR");
    }
}
