/*
 * Base stream record holding identity (stream ID, media type, tag, user, URI), a resource state
 * and a mute flag, and binding a media track. The mute flag is kept apart from the track so it can
 * be set before a track exists; setTrack then applies it, and mute pushes later changes to the
 * bound track.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * RTC 基础 流 的实现类
 */
public class RCStreamImpl implements RCRTCStream, IStreamResource {

    protected String streamId;
    private RCRTCMediaType type;
    private String uri;
    private String features;
    private String tag;
    private String userId;
    private RCRTCResourceState resourceState = RCRTCResourceState.NORMAL;
    /**
     * Wanted enabled state, where true means unmuted; it survives release, which only clears the
     * track.
     */
    private boolean enable = true;
    protected MediaStreamTrack track;

    public RCStreamImpl(String tag, RCRTCMediaType mediaType, String streamId) {
        this.tag = tag;
        this.type = mediaType;
        this.streamId = streamId;
    }

    @Override
    public String getStreamId() {
        return this.streamId;
    }

    @Override
    public RCRTCMediaType getMediaType() {
        return type;
    }

    public void setType(RCRTCMediaType type) {
        this.type = type;
    }

    @Override
    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getFeatures() {
        return features;
    }

    public void setFeatures(String features) {
        this.features = features;
    }

    @Override
    public RCRTCResourceState getResourceState() {
        return resourceState;
    }

    @Override
    public synchronized void mute(boolean muted) {
        // Stored first so a track attached later through setTrack picks up the same state.
        enable = !muted;
        if (track != null) {
            track.setEnabled(enable);
        }
    }

    @Override
    public boolean isMute() {
        // Read into a local once so the null check and the enabled() call use the same track even
        // if release clears the field meanwhile.
        MediaStreamTrack track = this.track;
        return track != null ? !track.enabled() : !enable;
    }

    @Override
    public void setTrack(MediaStreamTrack track) {
        // A null track is ignored, keeping the previous track and the stored mute state.
        if (track == null) {
            return;
        }
        this.track = track;
        this.track.setEnabled(enable);
    }

    @Override
    public MediaStreamTrack getTrack() {
        return this.track;
    }

    public String getUserId() {
        return userId;
    }

    protected void setUserId(String userId) {
        this.userId = userId;
    }

    public void setResourceState(RCRTCResourceState state) {
        this.resourceState = state;
    }

    /**
     * 获取 标签 类型
     *@return 流的标签
     * */
    @Override
    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void release() {
        // Calls the engine's thread check before dropping the track reference; the enable flag is
        // left as it was.
        RTCEngineImpl.getInstance().checkIsOnEngineThread();
        track = null;
    }

    public static String makeStreamId(String userId, String streamType) {
        // Joins both parts with an underscore, so "u1" and "video" give "u1_video".
        return String.format("%s_%s", userId, streamType);
    }

    @Override
    public String toString() {
        return "RCStreamImpl{" +
                "streamId='" + streamId + '\'' +
                ", type=" + type +
                ", uri='" + uri + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + resourceState +
                ", enable=" + enable +
                '}';
    }
}
