/*
 * Stand-in for the device vendor's karaoke helper (the KTV helper library that vivo phones
 * provide; not part of this build). Used only by cn.rongcloud.rtc.earmonitor.VivoEarMonitor, which
 * EarMonitorManager picks when Build.MANUFACTURER contains "vivo". No audio hardware is driven:
 * the helper keeps the device state (open, mode, feedback, microphone volume) and answers from it;
 * the device counts as supporting karaoke when Build.MANUFACTURER names the vendor (any case).
 */
package cn.rongcloud.rtc.earmonitor;

import android.content.Context;
import android.os.Build;

/**
 * Process-wide karaoke (in-ear monitoring) device. Calls return 0 on success and -1 otherwise.
 */
public class VivoKTVHelper {

    private static final int OK = 0;
    private static final int FAILED = -1;
    private static final int MAX_MIC_VOLUME = 15;

    private static VivoKTVHelper instance;

    private final Context context;
    private boolean open = false;
    private int customMode = 0;
    private int playFeedback = 0;
    private int micVolume = MAX_MIC_VOLUME;

    private VivoKTVHelper(Context context) {
        this.context = context;
    }

    /**
     * @return the helper of the process (made on the first call)
     */
    public static synchronized VivoKTVHelper getInstance(Context context) {
        if (instance == null) {
            Context appContext = context == null ? null : context.getApplicationContext();
            instance = new VivoKTVHelper(appContext != null ? appContext : context);
        }
        return instance;
    }

    public boolean isDeviceSupportKaraoke() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase();
        return manufacturer.contains("vivo");
    }

    /**
     * Selects the processing mode used by the next openKTVDevice().
     */
    public synchronized int setCustomMode(int mode) {
        if (!isDeviceSupportKaraoke() || mode < 0) {
            return FAILED;
        }
        customMode = mode;
        return OK;
    }

    public synchronized int openKTVDevice() {
        if (!isDeviceSupportKaraoke()) {
            return FAILED;
        }
        open = true;
        return OK;
    }

    /**
     * Closes the device; feedback goes off. -1 when it was not open.
     */
    public synchronized int closeKTVDevice() {
        if (!open) {
            return FAILED;
        }
        open = false;
        playFeedback = 0;
        return OK;
    }

    /**
     * 1 plays the microphone back into the headset, 0 stops it; needs an open device.
     */
    public synchronized int setPlayFeedbackParam(int feedback) {
        if (!open || (feedback != 0 && feedback != 1)) {
            return FAILED;
        }
        playFeedback = feedback;
        return OK;
    }

    /**
     * Volume of the monitored microphone, 0..15.
     */
    public synchronized int setMicVolParam(int volume) {
        if (!isDeviceSupportKaraoke() || volume < 0 || volume > MAX_MIC_VOLUME) {
            return FAILED;
        }
        micVolume = volume;
        return OK;
    }
}
