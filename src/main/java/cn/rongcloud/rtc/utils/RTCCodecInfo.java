/*
 * Builds a JSON description of every codec that MediaCodecList reports, logs it, and returns it.
 * getInstance hands out the one shared instance. getMediaCodecInfo walks each codec and each of
 * its supported MIME types, and converts each color format into a readable alias through
 * getCodecCapabilities. It passes the finished text to show, which writes it to the log in pieces.
 * The class keeps no state besides that instance.
 */
package cn.rongcloud.rtc.utils;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class RTCCodecInfo {
    private static final String TAG = "RTCCodecInfo";
    /**
     * Vendor color-format values that getCodecCapabilities compares against the reported formats,
     * so it can give them a name.
     */
    private static final int COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m = 0x7FA30C04;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka = 0x7FA30C02;
    private static final int COLOR_FormatYUV420Flexible = 2135033992;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka = 0x7FA30C01;
    private static final int COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka = 0x7FA30C03;

    /**
     * By Java's class-initialization rules, the holder class is loaded and the instance is created
     * only when getInstance first reads it.
     */
    private static class SingletonHolder{
        static RTCCodecInfo info = new RTCCodecInfo();
    }

    public static RTCCodecInfo getInstance(){
        return SingletonHolder.info;
    }


    private RTCCodecInfo(){}

    /**
     * Returns a JSON array of {codecName, mediaTypes:[{mimeType, colorFormats:[{color, alias}]}]},
     * and skips codecs whose info is null. If getCapabilitiesForType throws
     * IllegalArgumentException, that type's entry is still added but has no colorFormats key. Any
     * other exception during the walk drops everything gathered so far and returns an empty
     * string. A failure while logging does not change the returned text.
     */
    public String getMediaCodecInfo(){
        JSONArray infos = new JSONArray();
        try {
            int count=MediaCodecList.getCodecCount();
            for (int i = 0; i < count; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                JSONObject object = new JSONObject();
                if(info != null){
                    object.put("codecName", info.getName());
                    JSONArray array = new JSONArray();
                    for(String type : info.getSupportedTypes()){
                        JSONObject type1 = new JSONObject();
                        type1.put("mimeType", type);
                        try {
                            MediaCodecInfo.CodecCapabilities capabilities = info.getCapabilitiesForType(type);
                            JSONArray array1 = new JSONArray();
                            if(capabilities!=null){
                                for(int color : capabilities.colorFormats){
                                    JSONObject object1 = new JSONObject();
                                    object1.put("color", color);
                                    object1.put("alias", getCodecCapabilities(color));
                                    array1.put(object1);
                                }
                            }
                            type1.put("colorFormats", array1);
                        }catch (IllegalArgumentException ignore){
                            ignore.printStackTrace();
                        }
                        array.put(type1);
                    }
                    object.put("mediaTypes", array);
                    infos.put(object);
                }
            }
        }catch (Exception ignore){
            ignore.printStackTrace();
            return "";
        }
        try {
            show(infos.toString());
        }catch (Exception ignore){
            ignore.printStackTrace();
        }
        return infos.toString();
    }

    /**
     * Maps a color-format value to the name of the matching constant. Values not listed fall to
     * the default, which gives lowercase hex, so 255 becomes "0xff".
     */
    private static String getCodecCapabilities(int color){
        String v;
        switch (color){
            case MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar :
                v = "COLOR_QCOM_FormatYUV420SemiPlanar";
                break;
            case  COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka :
                v = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar32m4ka";
                break;
            case COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka:
                v = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar16m4ka";
                break;
            case    COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka     :
                v = "COLOR_QCOM_FORMATYVU420PackedSemiPlanar64x32Tile2m8ka";
                break;
            case    COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m     :
                v = "COLOR_QCOM_FORMATYUV420PackedSemiPlanar32m";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                v = "COLOR_FormatYUV420Planar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                v = "COLOR_FormatYUV420SemiPlanar";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface:
                v = "COLOR_FormatSurface";
                break;
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar:
                v = "COLOR_TI_FormatYUV420PackedSemiPlanar";
                break;
            case COLOR_FormatYUV420Flexible:
                v = "COLOR_FormatYUV420Flexible";
                break;
            default:
                v = "0x"+Integer.toHexString(color);
                break;

        }
        return v;
    }

    // Logs the text in chunks of 4000 characters.
    private static void show(String v) {
        String trimmed = v.trim();
        int i = 0;
        // Example: a 9000-character text is logged as [0,4000), then [4000,8000), then
        // substring(8000), because 12000 is past the end. Each piece is trimmed again, so
        // whitespace at the edges of a chunk is left out of the log.
        while(i < trimmed.length()){
            int j = i+4000;
            Log.i(TAG, ((j>trimmed.length())?trimmed.substring(i):trimmed.substring(i, j)).trim());
            i = j;
        }
    }
}
