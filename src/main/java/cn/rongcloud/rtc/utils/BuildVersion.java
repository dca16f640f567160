package cn.rongcloud.rtc.utils;

/**
 *记录库版本号
 */
public class BuildVersion {
    /**
     * 库版本号
     */
    public final static String SDK_VERSION = "5.1.1";
}
