/*
 * Builds a JSON array that describes every media codec the device reports through MediaCodecList,
 * prints it to logcat and returns it as a string. The instance is a lazily created singleton held
 * by a nested holder class and keeps no state. For each codec the output holds its name and, for
 * each supported MIME type, the color formats from its capabilities. Each color format is paired
 * with a readable alias from getCodecCapabilities. show prints the text in 4000-character pieces
 * so that long output is not cut off in the log.
 */
package cn.rongcloud.rtc.utils.debug;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCCodecInfo {
    private static final String TAG = "RTCCodecInfo";

    /**
     * 编解码信息的单例模式
     */
    private static class SingletonHolder {
        /**
         * The holder class is initialized on the first getInstance call, and JVM class
         * initialization creates this instance exactly once.
         */
        static RTCCodecInfo info = new RTCCodecInfo();
    }

    /**
     * Private constructor.
     */
    private RTCCodecInfo() {
    }

    /**
     * Get the singleton instance.
     */
    public static RTCCodecInfo getInstance() {
        return SingletonHolder.info;
    }


    /**
     * 获取本设备上的编解码的相关信息
     */
    public String getMediaCodecInfo() {

        JSONArray ret = new JSONArray();
        try {
            // 遍历所有MediaCodec
            for (int i = 0; i < MediaCodecList.getCodecCount(); i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                JSONObject json = new JSONObject();
                // A null entry adds nothing, so the result can hold fewer objects than the codec
                // count.
                if (info != null) {
                    final String codecName = info.getName();
                    final String[] types = info.getSupportedTypes();
                    json.put("codecName", codecName);
                    JSONArray typeList = new JSONArray();
                    for (String type : types) {
                        JSONObject item = new JSONObject();
                        item.put("mimeType", type);
                        // If getCapabilitiesForType throws IllegalArgumentException, the item is
                        // still added, but without a colorFormats key.
                        try {
                            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                            JSONArray array = new JSONArray();
                            if (capabilities != null) {
                                // Each entry keeps the raw integer under "color" and its alias
                                // under "alias", so formats without a known name stay
                                // identifiable.
                                for (int color : capabilities.colorFormats) {
                                    JSONObject object = new JSONObject();
                                    object.put("color", color);
                                    object.put("alias", getCodecCapabilities(color));
                                    array.put(object);
                                }
                            }
                            item.put("colorFormats", array);
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                        typeList.put(item);
                    }
                    json.put("mediaTypes", typeList);
                    ret.put(json);
                }
            }
        } catch (Exception e) {
            // Any other failure while building discards the partial result and returns an empty
            // string instead of partial JSON.
            e.printStackTrace();
            return "";
        }
        // A failure while logging is swallowed, so it does not change the returned JSON.
        try {
            show(ret.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret.toString();
    }


    // color format::>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m =
            0x7FA30C04;
    /**
     * These local constants serve as switch labels below, so these values get named aliases
     * instead of the hex fallback.
     */
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka =
            0x7FA30C02;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka =
            0x7FA30C01;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka =
            0x7FA30C03;
    private static final int COLOR_FormatYUV420Flexible = 0x7F420888;
    // color format<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
    private static String getCodecCapabilities(int flag) {
        String s = "";
        switch (flag) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                s = "COLOR_FormatYUV420Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                // nv12
                s = "COLOR_FormatYUV420SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                s = "COLOR_TI_FormatYUV420PackedSemiPlanar";
                break;
            case COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m:
                s = "COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar:
                s = "COLOR_QCOM_FormatYUV420SemiPlanar";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka:
                s = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka:
                s = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka:
                s = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka";
                break;
            case COLOR_FormatYUV420Flexible:
                s = "COLOR_FormatYUV420Flexible";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                s = "COLOR_FormatSurface";
                break;
            default:
                // toHexString gives lowercase digits without leading zeros; a negative value
                // appears as eight two's-complement digits.
                s = "0x" + Integer.toHexString(flag);
                break;
        }
        return s;
    }

    /**
     * 控制台安全打印日志数据
     */
    private static void show(String c) {
        // Trimming first means the chunk offsets are measured on the trimmed text.
        c = c.trim();
        int index = 0;
        int maxLength = 4000;
        String sub;
        while (index < c.length()) {
            // The final piece takes whatever remains. For example, 9500 characters print as pieces
            // at 0–4000, 4000–8000 and 8000–9500, which is three log lines.
            if (c.length() <= index + maxLength) {
                sub = c.substring(index);
            } else {
                sub = c.substring(index, index + maxLength);
            }

            index += maxLength;
            // Each piece is trimmed again, so whitespace at a piece boundary is dropped from the
            // log but not from the returned string.
            Log.i(TAG, sub.trim());
        }
    }
}
