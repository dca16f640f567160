/*
 * Builds the JSON payloads that describe published media resources. getURIS wraps a list of
 * MediaResourceInfo entries together with extra and ignore fields, and getJsonObject builds one
 * resource entry. getUnpubJSON compares current stream resources with known resource infos to find
 * streams whose URI changed. Those matches produce a payload with ignore set to true, plus the
 * lists held in RepublishInfo. The file also provides message object names and a helper that packs
 * a key and a value into an RTCStatusDate.
 */
package cn.rongcloud.rtc.utils;

import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.center.stream.RCOutputStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;
import cn.rongcloud.rtc.webrtc.IStreamResource;

import io.rong.common.RLog;
import io.rong.imlib.model.RTCStatusDate;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourceTools {
    private static final String TAG = "ResourceTools";

    public static final String OBJ_NAME_PUBLISH = "RCRTC:PublishResource";
    public static final String OBJ_NAME_UNPUBLISH = "RCRTC:UnpublishResource";
    public static final String OBJ_NAME_MODIFY = "RCRTC:ModifyResource";
    public static final String OBJ_NAME_TOTAL_CONTENT = "RCRTC:TotalContentResources";
    public static final String KEY_URIS = "uris";
    public static final String KEY_MCU_URIS = "mcu_uris";

    /**
     * The output has the shape {"extra":…,"ignore":…,"uris":[…]}, with one element per info in
     * list order. putOpt skips null values, so a null extra leaves that key out. Any exception,
     * including one from a null list, is logged, and the object built so far is returned, which
     * may be "{}".
     */
    public static String getURIS(List<MediaResourceInfo> uris, boolean ignore, String extra) {
        JSONObject jsonObject = new JSONObject();
        JSONObject obj;
        try {
            JSONArray jsonArray = new JSONArray();
            for (MediaResourceInfo mediaResourceInfo : uris) {
                obj = mediaResourceInfo.getJsonObject();
                jsonArray.put(obj);
            }

            jsonObject.putOpt("extra", extra);
            jsonObject.putOpt("ignore", ignore);
            jsonObject.putOpt(KEY_URIS, jsonArray);
        } catch (Exception e) {
            RLog.e(TAG, "JSONException, " + e.getMessage());
        }
        return jsonObject.toString();
    }

    /**
     * The keys are tag, msid, mediaType, uri, features and state, and putOpt leaves out null
     * values. A null state throws inside the try, so the entry comes back without the state key.
     */
    public static JSONObject getJsonObject(String tag, String streamId, int type, String uri, String features, RCRTCResourceState state) {
        JSONObject obj = new JSONObject();
        try {
            obj.putOpt("tag", tag);
            obj.putOpt("msid", streamId);
            obj.putOpt("mediaType", type);
            obj.putOpt("uri", uri);
            obj.putOpt("features", features);
            obj.putOpt("state", state.getValue());
        } catch (Exception e) {
            RLog.e(TAG, "Exception, " + e.getMessage());
        }
        return obj;
    }

    /**
     * 重发布
     *
     * @param mediaResourceInfoList
     * @param rcResourceList 所有发布的资源
     */
    public static RepublishInfo getUnpubJSON(List<MediaResourceInfo> mediaResourceInfoList, List<? extends IStreamResource> rcResourceList) {
        // Returns null when there are no resources, when no stream's URI changed, or when a
        // JSONException occurs.
        if (rcResourceList == null || rcResourceList.size() == 0) {
            return null;
        }
        JSONObject jsonObject = new JSONObject();
        JSONArray jsonArray = new JSONArray();
        boolean isExit = false;
        RepublishInfo info = new RepublishInfo();
        List<MediaResourceInfo> repubList = new ArrayList<>();
        List<MediaResourceInfo> needUnpublist = new ArrayList<>();
        try {
            for (IStreamResource resource : rcResourceList) {
                // A resource without a stream id or URI cannot be matched, so it is skipped.
                if (TextUtils.isEmpty(resource.getStreamId()) || TextUtils.isEmpty(resource.getUri())) {
                    continue;
                }
                // mediaResourceInfoList must not be null once a resource passes the check above.
                // One resource can match several infos, and each match adds one array element and
                // one entry to each list.
                for (MediaResourceInfo mediaResourceInfo : mediaResourceInfoList) {
                    // 媒体类型一致 && 同一条流 && 资源变化
                    if (resource.getMediaType().getValue() == mediaResourceInfo.getType().getValue()
                            && resource.getStreamId().equals(mediaResourceInfo.getStreamId())
                            && !resource.getUri().equals(mediaResourceInfo.getUri())) {
                        // 带上新的资源信息
                        jsonArray.put(getJsonObject(resource.getTag(), resource.getStreamId(), resource.getMediaType().getValue(), resource.getUri(), "", resource.getResourceState()));
                        repubList.add(mediaResourceInfo);
                        // Every matching resource must be an RCOutputStreamImpl. A
                        // ClassCastException from this cast is not caught here, because the catch
                        // handles only JSONException.
                        MediaResourceInfo mediaResourceInfo1 = new MediaResourceInfo((RCOutputStreamImpl)resource);
                        needUnpublist.add(mediaResourceInfo1);
                        isExit = true;
                    }
                }
            }
            // This payload always has an empty extra and ignore set to true, unlike getURIS, where
            // the caller chooses both.
            if (isExit) {
                jsonObject.putOpt("extra", "");
                jsonObject.putOpt("ignore", true);
                jsonObject.putOpt(KEY_URIS, jsonArray);
                FinLog.d(TAG, "getUnpubJSON->" + jsonArray.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }

        if (isExit) {
            info.setUnpub_JSON(jsonObject.toString());
            info.setRepubList(repubList);
            info.setNeedUnpublist(needUnpublist);
            return info;
        }
        return null;
    }

    public static RTCStatusDate getStatusDate(String key, String value) {
        RTCStatusDate statusDate = new RTCStatusDate();
        statusDate.setKey(key);
        statusDate.setValue(value);
        return statusDate;
    }

    /**
     * Holds the result of getUnpubJSON: the payload string, the matched infos from
     * mediaResourceInfoList, and infos built from the matching current resources. The fields start
     * as an empty string and empty lists, and the setters store the given list itself.
     */
    public static class RepublishInfo {
        // 重发布的数据
        private String unpub_JSON = "";
        private List<MediaResourceInfo> repubList = new ArrayList<>();
        // 最后需要 UnPublish 的资源
        private List<MediaResourceInfo> needUnpublist = new ArrayList<>();

        public String getUnpub_JSON() {
            return unpub_JSON;
        }

        public void setUnpub_JSON(String unpub_JSON) {
            this.unpub_JSON = unpub_JSON;
        }

        public List<MediaResourceInfo> getRepubList() {
            return repubList;
        }

        public void setRepubList(List<MediaResourceInfo> repubList) {
            this.repubList = repubList;
        }

        public List<MediaResourceInfo> getNeedUnpublist() {
            return needUnpublist;
        }

        public void setNeedUnpublist(List<MediaResourceInfo> needUnpublist) {
            this.needUnpublist = needUnpublist;
        }
    }
}
