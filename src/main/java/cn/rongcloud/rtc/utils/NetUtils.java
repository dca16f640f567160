/*
 * Answers connectivity questions from the active network that Android's ConnectivityManager
 * reports. Both public methods go through getActiveNetworkInfo, which gives null for a null
 * context, a missing service or any exception (after logging it), so every such failure reads as
 * "no network". getNetworkState then narrows a connected network to Wi-Fi, a mobile generation
 * taken from the radio subtype, or "other".
 */
package cn.rongcloud.rtc.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Connectivity checks over ConnectivityManager. A missing context, a missing service or a denied
 * permission count as "not connected".
 */
public class NetUtils {
    private static final String TAG = "NetUtils";

    /** getNetworkState values; anything else is read as "unknown". */
    private static final int NETWORK_NONE = 0;
    private static final int NETWORK_WIFI = 1;
    private static final int NETWORK_2G = 2;
    private static final int NETWORK_3G = 3;
    private static final int NETWORK_4G = 4;
    private static final int NETWORK_MOBILE_OTHER = 5;

    private NetUtils() {
    }

    /**
     * True only when there is an active network and it is already connected; a network that is
     * still connecting gives false.
     */
    public static boolean isNetConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * @return 1 Wi-Fi, 2 2G, 3 3G, 4 4G, 0 no network, 5 any other mobile or other network
     */
    public static int getNetworkState(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_WIFI;
        }
        // A connected network that is neither Wi-Fi nor mobile, such as ethernet, is reported as
        // 5, the same value as an unlisted mobile subtype.
        if (type != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_MOBILE_OTHER;
        }
        // The radio subtype picks the generation: LTE gives 4, and IWLAN is counted as 4G too; a
        // subtype missing from every case, such as NETWORK_TYPE_NR, falls to default and gives 5.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_2G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_3G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return NETWORK_4G;
            default:
                return NETWORK_MOBILE_OTHER;
        }
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        try {
            ConnectivityManager manager =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return manager == null ? null : manager.getActiveNetworkInfo();
        } catch (Exception e) {
            FinLog.e(TAG, "getActiveNetworkInfo: " + e.getMessage());
            return null;
        }
    }
}
