/*
 * Verifies that the app holds the four permissions in MANDATORY_PERMISSIONS. On API 23 and later
 * it asks the RTC engine singleton's context about each one, and on earlier releases it treats
 * them as granted. The public checkSelfPermission runs the private check, logs the shared static
 * flag STATUSAUTHORITY that the check writes, and returns it. A missing permission does not
 * produce false: the check throws a RuntimeException instead, so a normal return yields true.
 */
package cn.rongcloud.rtc.utils;

import android.content.pm.PackageManager;
import android.os.Build;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class BuildInfo {
    private static final String TAG = "BuildInfo";

    /**
     * Manifest声明的权限
     */
    public static final String[] MANDATORY_PERMISSIONS =
            {
                    "android.permission.MODIFY_AUDIO_SETTINGS",
                    "android.permission.RECORD_AUDIO",
                    "android.permission.INTERNET",
                    "android.permission.CAMERA"
            };

    /**
     * 权限自检的状态
     */
    public static boolean STATUSAUTHORITY = false;


    /**
     * 检测是否所有实时音视频的相关权限
     *
     * @return true 全部已授权  false 未授权
     */
    private static boolean checkPermissions() {
        try {
            //获取SDK版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Denied permissions are collected first so that all four are checked before a
                // result is decided; only whether the list ends up empty matters.
                List<String> appNoActivated = new ArrayList<>();
                //将所有未授予的权限存放到集合内
                for (String per : MANDATORY_PERMISSIONS) {
                    if (RTCEngineImpl.getInstance().getContext().checkSelfPermission(per)
                            != PackageManager.PERMISSION_GRANTED) {
                        appNoActivated.add(per);
                    }
                }
                // For example, if only CAMERA is denied, the list holds one entry and the flag
                // becomes false.
                STATUSAUTHORITY = appNoActivated.size() == 0;
            } else {
                //在6.0以下版本默认返回true
                STATUSAUTHORITY = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // If the check throws, STATUSAUTHORITY keeps its earlier value, which is false on
            // first use, so the throw below follows.
            FinLog.e(TAG, "BuildInfo Error=" + e.getMessage());
        }

        if (!STATUSAUTHORITY) {
            // The message names every required permission, not only the denied ones.
            throw new RuntimeException(
                    "Insufficient real-time audio and video permissions.\n" +
                            "Please give these permissions to your app:\n"
                            + Arrays.toString(MANDATORY_PERMISSIONS));
        }

        return STATUSAUTHORITY;
    }

    /**
     * 检测是否所有实时音视频的相关权限
     *
     * @return true 全部已授权  false 未授权
     */
    public static boolean checkSelfPermission() {
        //检测权限状态
        checkPermissions();
        //打印状态
        FinLog.i(TAG, "Authorization status for all permissions: " + STATUSAUTHORITY);

        return STATUSAUTHORITY;
    }

}
