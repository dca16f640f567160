/*
 * Wraps one SharedPreferences file, named by RONGRTC_SETTIONS, behind a singleton. The preferences
 * handle is a static field that init opens with the given Context; otherwise inspect opens it
 * lazily from RTCEngineImpl's context. Every put and get calls inspect first, but clear does not.
 * Writes use commit, so they complete on the calling thread before the method returns. Missing
 * keys read as the given default, or as "", false and 0 for the getters without one.
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

public class RongRTCSessionManager {

    private final String TAG = "RongRTCSessionManager";

    private static final String RONGRTC_SETTIONS = "RONGRTC_SETTIONS";
    /**
     * The field is static, so every instance, including any made through the public constructor,
     * shares one handle. It stays null until init or inspect finds a Context.
     */
    private static SharedPreferences sharedPreferences;
    private static final RongRTCSessionManager sessionManager = new RongRTCSessionManager();

    public RongRTCSessionManager() {

    }

    public static RongRTCSessionManager getInstance() {
        return sessionManager;
    }

    /**
     * Only a call made while the handle is still null opens the file. Later calls keep the
     * existing handle and ignore their Context.
     */
    public synchronized void init(Context con) {
        if (sharedPreferences == null)
            sharedPreferences = con.getSharedPreferences(RONGRTC_SETTIONS, Context.MODE_PRIVATE);
    }


    public String put(String key, String value) {
        inspect();

        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
        return value;
    }

    /**
     * Long and Boolean values are unboxed when stored and when returned, so a null value throws a
     * NullPointerException.
     */
    public long put(String key, Long value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong(key, value);
        editor.commit();
        return value;
    }

    public boolean put(String key, Boolean value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
        return value;
    }

    public String getString(String key) {
        inspect();
        // The value is read twice, once for the log line and once for the result.
        FinLog.v(TAG, "getString with key == " + key + "  &result == " + sharedPreferences.getString(key, ""));
        return sharedPreferences.getString(key, "");
    }

    public Boolean getBoolean(String key) {
        inspect();
        return sharedPreferences.getBoolean(key, false);
    }

    public Long getLong(String key) {
        inspect();
        return sharedPreferences.getLong(key, 0);
    }

    public void putInt(String key, int value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(key, value);
        editor.commit();
    }

    public void putFloat(String key, float value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putFloat(key, value);
        editor.commit();
    }


    public void putBool(String key, boolean value) {
        inspect();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public int getInt(String key, int defValue) {
        inspect();
        return sharedPreferences.getInt(key, defValue);
    }

    public String getString(String key, String defValue) {
        inspect();
        return sharedPreferences.getString(key, defValue);
    }

    public float getFloat(String key, float defValue) {
        inspect();
        return sharedPreferences.getFloat(key, defValue);
    }

    public boolean getBool(String key, boolean defValue) {
        inspect();
        return sharedPreferences.getBoolean(key, defValue);
    }

    /**
     * Does not call inspect, so init or an earlier get or put must already have opened the file.
     */
    public void clear() {
        sharedPreferences.edit().clear().commit();
    }

    /**
     * Unlike init, this method is not synchronized. If init has not run and the engine has no
     * Context, the handle stays null and the caller's next preferences call throws a
     * NullPointerException.
     */
    private void inspect() {
        if (sharedPreferences == null && RTCEngineImpl.getInstance().getContext() != null) {
            sharedPreferences = RTCEngineImpl
                    .getInstance()
                    .getContext()
                    .getSharedPreferences(RONGRTC_SETTIONS,
                            Context.MODE_PRIVATE);
        }
    }
}
