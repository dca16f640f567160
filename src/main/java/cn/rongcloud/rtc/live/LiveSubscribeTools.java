/*
 * Keeps, in one shared instance, the live streams chosen for subscription, along with a live URL,
 * a subscribed JSON string and a callback. addSubLiveStream collects streams without duplicates,
 * and release empties the list and resets the other values. getMediaStreamId builds the
 * "streamId_tag" key, e.g. "a" and "video" give "a_video".
 */
package cn.rongcloud.rtc.live;

import android.text.TextUtils;

import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.utils.FinLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Deprecated
public class LiveSubscribeTools {
    private final static String TAG = "LiveSubscribeTools";

    private String mSubscribedJSON = "";
    private String mLiveUrl = "";

    /**
     * A synchronized list makes each single add, clear and size call atomic; DEFAULTCAPACITY is a
     * compile-time constant, so its later declaration still works here.
     */
    private List<RCRTCInputStream> mLiveSubStreamList = Collections.synchronizedList(new ArrayList<RCRTCInputStream>(DEFAULTCAPACITY)); // 存储要订阅的直播流
    private RCRTCLiveCallback mCallBack = null;

    private final static int DEFAULTCAPACITY = 2;

    private LiveSubscribeTools() {

    }

    /**
     * The holder class is loaded only when getInstance is first called, so the single instance is
     * created lazily and once, using the JVM's class-initialization guarantee.
     */
    private static class holder{
        static LiveSubscribeTools tools = new LiveSubscribeTools();
    }

    @Deprecated
    public static LiveSubscribeTools getInstance(){
        return holder.tools;
    }

    public void addSubLiveStream(RCRTCInputStream stream){

        // An empty or null list cannot hold a duplicate, so the stream is added without a scan.
        if (mLiveSubStreamList == null || mLiveSubStreamList.size() <= 0) {
            if (mLiveSubStreamList == null) {
                mLiveSubStreamList = new ArrayList<>(DEFAULTCAPACITY);
            }
            mLiveSubStreamList.add(stream);
        }
        else {
            boolean exist = false;
            if (mLiveSubStreamList.size() > 0) {
                for (RCRTCInputStream sub_stream : mLiveSubStreamList) {
                    // Two streams count as the same only when media type, stream ID and tag all
                    // match; TextUtils.equals also treats two null IDs or tags as equal.
                    if (sub_stream.getMediaType() == stream.getMediaType() &&
                            TextUtils.equals(sub_stream.getStreamId(), stream.getStreamId()) &&
                            TextUtils.equals(sub_stream.getTag(), stream.getTag())) {
                        exist = true;
                        break;
                    }
                }
            }

            if(!exist){
                mLiveSubStreamList.add(stream);
            }
        }

        FinLog.d(TAG, "addSubLiveStream. streamId:" + stream.getStreamId() + ", type :" + stream.getMediaType().getValue());
    }

    /**
     * Reused by getMediaStreamId; setLength(0) clears the previous key, and toString returns a new
     * String, so earlier results are not changed.
     */
    private StringBuffer stringBuffer;

    public void release(){
        // The list is cleared rather than replaced, so the same synchronized list is used after
        // release.
        mLiveSubStreamList.clear();
        mLiveUrl = "";
        mSubscribedJSON = "";
        mCallBack = null;
        FinLog.d(TAG, "LiveSubscribeTools.release");
    }

    public String getLiveUrl() {
        return mLiveUrl;
    }

    public void setLiveUrl(String live_url) {
        this.mLiveUrl = live_url;
    }

    public void setmSubscribedJSON(String json) {
        mSubscribedJSON = json;
    }

    public void setCallBack(RCRTCLiveCallback callback){
        this.mCallBack = callback;
    }

    public String getMediaStreamId(String streamId, String tag){
        if (stringBuffer == null)
            stringBuffer = new StringBuffer();
        else
            stringBuffer.setLength(0);

        stringBuffer.append(streamId);
        stringBuffer.append("_");
        stringBuffer.append(tag);
        return stringBuffer.toString();
    }

    /**
     * Holds a media type, an MSID and a simulcast value through plain getters and setters, with no
     * logic of its own.
     */
    private class LiveSubscribeInfo {
        private int mediaType;
        private String msid;
        private int simulcast;
        public LiveSubscribeInfo() {

        }

        public int getMediaType() {
            return mediaType;
        }

        public void setMediaType(int mediaType) {
            this.mediaType = mediaType;
        }

        public String getMSID() {
            return msid;
        }

        public void setMSID(String msid) {
            this.msid = msid;
        }

        public int getSimulcast() {
            return simulcast;
        }

        public void setSimulcast(int simulcast) {
            this.simulcast = simulcast;
        }
    }

}
