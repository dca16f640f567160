/*
 * Wraps one configuration value with a flag that records whether the app set it locally.
 * setLocalValue always overwrites the value and raises the flag, while setServerValue writes only
 * while the flag is down.
 */
package cn.rongcloud.rtc.center.config;

import android.util.Log;

public class RCConfigField<T> {
    private static final String TAG = "RCConfigField";
    T value;
    private boolean localSet = false;

    private RCConfigField(T value) {
        this.value = value;
    }

    public static <E> RCConfigField create(E v) {
        return new RCConfigField<>(v);
    }

    public static RCConfigField create() {
        return new RCConfigField(null);
    }

    public T getValue() {
        return value;
    }

    public boolean hasSet() {
        return localSet;
    }

    /**
     * Passing false lowers the flag, so the next setServerValue call can overwrite the local value
     * again.
     */
    public void localHasSet(boolean set) {
        this.localSet = set;
    }

    public synchronized void setLocalValue(T value) {
        this.localSet = true;
        this.value = value;
    }

    // A locally set value takes precedence over the server value.
    public synchronized void setServerValue(T value) {
        if (!localSet) {
            this.value = value;
        } else {
            Log.w(TAG, "local value has already set " + value);
        }
    }
}
