/*
 * Static helpers shared across the RTC module: BigDecimal-based rounding, string joining and
 * locale-fixed formatting, running a shell command with a bounded wait, describing the selected
 * camera, reading a room id from a JSON profile, and matching local stream resources against a
 * server stream list. The public static fields act as process-wide mutable settings, and
 * getDeviceName reads cameraId, so that field must be set to a real index before a name is
 * returned. One shared Gson instance is used by mapToString.
 */
package cn.rongcloud.rtc.utils;

import android.hardware.Camera;
import android.text.TextUtils;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

public class RongRTCUtils {

    private static Gson gson = new Gson();
    public static boolean isMediaStreamTiny = true;
    /**
     * -1 means no camera has been chosen, and getDeviceName then returns null.
     */
    public static int cameraId = -1;
    public static boolean customRate = false;
    public static boolean customFPS = false;
    public static boolean VIDEOMODE = false;

    /**
     * Only a 3-second connect timeout is set before getInputStream runs the request. The caller
     * owns the returned body stream and must close it. An HTTP error status makes getInputStream
     * throw IOException.
     */
    public static InputStream downLoadFromUrl(String url) throws IOException {
        URL realUrl = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) realUrl.openConnection();
        // 设置超时间为3秒
        conn.setConnectTimeout(3 * 1000);
        conn.setRequestProperty("User-Agent", "Mozilla/4.0 (compatible; MSIE 5.0; Windows NT; DigExt)");
        // 得到输入流
        InputStream inputStream = conn.getInputStream();
        return inputStream;
    }

    public static String byteArrayToStr(byte[] toContent) {
        if (toContent == null) {
            return null;
        }
        // Decodes with the platform default charset.
        return new String(toContent);
    }

    /**
     * Divides v1 by v2 and rounds half-up to four decimals, e.g. div(2, 3) gives 0.6667.
     * BigDecimal.valueOf goes through Double.toString, so 0.1 stays exactly 0.1. A zero divisor
     * makes divide throw ArithmeticException.
     */
    static public double div(double v1, double v2) {
        //四舍五入，保留四位
        BigDecimal b1 = BigDecimal.valueOf(v1);
        BigDecimal b2 = BigDecimal.valueOf(v2);
        return b1.divide(b2, 4, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    /**
     * Example: 1.23456 becomes 1.2346. NaN or an infinity makes BigDecimal.valueOf throw
     * NumberFormatException.
     */
    static public double formatDouble4(double d) {
        BigDecimal bg = BigDecimal.valueOf(d);
        return bg.setScale(4, RoundingMode.HALF_UP).doubleValue();
    }

    /**
     * Rounds to the nearest integer, with halves rounded away from zero: 2.5 gives 3 and -2.5
     * gives -3. A result outside the int range makes parseInt throw NumberFormatException.
     */
    public static int getInt(double value) {
        return Integer.parseInt(BigDecimal.valueOf(value).setScale(0, BigDecimal.ROUND_HALF_UP).toString());
    }

    /**
     * Starts the command and lets a Worker thread block on waitFor, while the caller joins that
     * thread for at most 20 seconds. If the process finished in time it is returned. On timeout or
     * interruption the process is destroyed and null is returned. On interruption, the worker is
     * also interrupted and this thread's interrupt flag is restored.
     */
    public static Process executeCommand(String command) throws IOException, InterruptedException, TimeoutException {
        Runtime runtime = Runtime.getRuntime();
        Process process = runtime.exec(command);

        /*
         * Waits up to 20 seconds for the command to finish.
         */
        Worker worker = new Worker(process);
        worker.start();
        try {
            worker.join(20 * 1000);
            // A non-null exit code means waitFor returned within the join window.
            if (worker.exit != null)
                return process;
        } catch (InterruptedException ex) {
            worker.interrupt();
            Thread.currentThread().interrupt();
        }
        process.destroy();
        return null;

    }

    /**
     * Waits for the process on a separate thread so the caller can bound the wait with join. exit
     * stays null until the process ends.
     */
    private static class Worker extends Thread {
        private final Process process;
        private Integer exit;

        private Worker(Process process) {
            this.process = process;
        }

        @Override
        public void run() {
            try {
                exit = process.waitFor();
            } catch (InterruptedException ignore) {
                // The interrupt flag is restored and exit stays null, so executeCommand treats the
                // process as unfinished.
                Thread.currentThread().interrupt();
            }
        }
    }


    /**
     * Locale.ENGLISH keeps number formatting independent of the device locale, e.g. "%.2f" with
     * 1.5 gives "1.50" rather than "1,50".
     */
    public static String StringFormat(String str, Object... args) {
        return String.format(Locale.ENGLISH, str, args);
    }

    /**
     * Returns null when no camera is selected and "Unknown" when the camera query throws.
     * Otherwise it returns text such as "Camera 1, Facing front, Orientation 270".
     */
    public static String getDeviceName() {
        if (cameraId == -1) return null;

        final Camera.CameraInfo info = new Camera.CameraInfo();
        try {
            Camera.getCameraInfo(cameraId, info);
        } catch (Exception e) {
            FinLog.e("RongRTCUtils", "getCameraInfo failed on index " + cameraId + "  e:" + e);
            return "Unknown";
        }

        String facing = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? "front" : "back");
        return "Camera " + cameraId + ", Facing " + facing + ", Orientation " + info.orientation;
    }

    /**
     * Returns false as soon as any non-null local resource with a non-empty stream id has the same
     * id and the same media type as some non-null server stream. Otherwise it returns true,
     * including when either list is empty. A null list throws NullPointerException.
     */
    public static boolean resourceNotExist(List<? extends IStreamResource> webRTCList,
                                           List<? extends RCRTCInputStream> serverList) {
        for (int i = 0; i < webRTCList.size(); i++) {
            if (webRTCList.get(i) == null) {
                continue;
            }
            for (RCRTCInputStream stream : serverList) {
                if (stream == null) {
                    continue;
                }
                String streamIdT = webRTCList.get(i).getStreamId();
                String streamId = stream.getStreamId();
                // TextUtils.equals accepts a null server id, and an empty local id never counts as
                // a match.
                if (!TextUtils.isEmpty(streamIdT) && TextUtils.equals(streamIdT, streamId)) {
                    if (webRTCList.get(i).getMediaType() == stream.getMediaType()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean isEmpty(Collection collection) {
        return null == collection || collection.isEmpty();
    }

    /**
     * Example: roomId "r1" and userId "u1" give "r1|u1". A null argument is appended as "null".
     */
    public static String createRoomKey(String roomId, String userId) {
        StringBuffer sb = new StringBuffer();
        sb.append(roomId).append("|").append(userId);
        return sb.toString();
    }

    public static String createInviteSessionId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Returns the "roomId" member of the JSON text. It returns null for empty input or a missing
     * key, and also for malformed JSON, whose exception is printed and swallowed. Example:
     * {"roomId":"abc"} gives "abc".
     */
    public static String getUserProfile(String profile) {
        String roomId = null;
        JSONObject obj = null;
        if (!TextUtils.isEmpty(profile)) {
            try {
                obj = new JSONObject(profile);
                if (obj.has("roomId"))
                    roomId = obj.getString("roomId");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return roomId;
    }

    /**
     * Joins the arguments with "|", e.g. "a", "b", "c" give "a|b|c". No arguments give "", and
     * null elements are appended as "null".
     */
    public static String append(String... src) {
        StringBuilder sb = new StringBuilder();
        int length = src.length;
        for (int i = 0; i < length; i++) {
            sb.append(src[i]);
            if (i < length - 1)
                sb.append("|");
        }
        return sb.toString();
    }

    /**
     * Writes each entry as key:value, with entries concatenated with no separator and in the map's
     * iteration order. A null map gives "{}" and an empty map gives "". Strings are written as-is,
     * null values as nothing, and other values as Gson JSON. Example: a="x", b=1 gives "a:xb:1".
     */
    public static String mapToString(Map maps) {
        if (maps == null) return "{}";
        StringBuilder sb = new StringBuilder();
        Set set = maps.keySet();
        Iterator iterator = set.iterator();
        while (iterator.hasNext()) {
            Object key = iterator.next();
            Object value = maps.get(key);
            sb.append(key).append(":");
            if (value == null) {
                sb.append("");
            } else if (value instanceof String) {
                sb.append(value.toString());
            } else {
                sb.append(gson.toJson(value));
            }
        }
        return sb.toString();
    }
}
