/*
 * Carries the outcome of an SDP exchange: the returned session description, the resources
 * published in the current room, that room's live-stream info as raw JSON, and the resources
 * published across multiple rooms. The fields are filled either all at once by the four-argument
 * constructor or one at a time through the setters. The setters are package-private, so only
 * classes in this package can change an instance after it is built.
 */
package cn.rongcloud.rtc.proxy.message.messagebeans;

import cn.rongcloud.rtc.core.SessionDescription;

import java.util.List;

import org.json.JSONObject;

/**
 * 交换sdp后数据结果
 */
public class ExchangeSDPDataResult {
    // 交换sdp后返回的 sdp
    private SessionDescription sdp;

    // 当前房间所有资源
    private List<MediaResourceInfo> publishList;

    // 当前roomId直播地址
    private JSONObject liveInfo;

    // 多房间已经发布的所有资源
    private List<MediaResourceInfo> mccPublishList;

    public ExchangeSDPDataResult(SessionDescription sdp, List<MediaResourceInfo> publishList, JSONObject liveInfo, List<MediaResourceInfo> mccPublishList) {
        this.sdp = sdp;
        this.publishList = publishList;
        this.liveInfo = liveInfo;
        this.mccPublishList = mccPublishList;
    }

    /**
     * Leaves every field null. Code in this package must fill the fields through the setters
     * before any getter returns data.
     */
    public ExchangeSDPDataResult() {
    }

    public SessionDescription getSdp() {
        return sdp;
    }

    void setSdp(SessionDescription sdp) {
        this.sdp = sdp;
    }

    public List<MediaResourceInfo> getPublishList() {
        return publishList;
    }

    void setPublishList(List<MediaResourceInfo> publishList) {
        this.publishList = publishList;
    }

    public JSONObject getLiveInfo() {
        return liveInfo;
    }

    void setLiveInfo(JSONObject liveInfo) {
        this.liveInfo = liveInfo;
    }

    public List<MediaResourceInfo> getMccPublishList() {
        return mccPublishList;
    }

    void setMccPublishList(List<MediaResourceInfo> mccPublishList) {
        this.mccPublishList = mccPublishList;
    }
}
