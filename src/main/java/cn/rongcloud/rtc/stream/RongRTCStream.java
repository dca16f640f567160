/*
 * Holds the identity and status of one media stream: media id, media type, url, tag, owning user,
 * resource state, an enabled flag, and a track that subclasses assign. The constructors chain, and
 * each longer form adds fields on top of a shorter one. Equality and hashing use only media type
 * and media id, so two instances with the same pair count as one stream in hash-based collections.
 * Enabling or disabling is stored here and passed to the track when one exists.
 */
package cn.rongcloud.rtc.stream;

import android.text.TextUtils;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;
import cn.rongcloud.rtc.utils.FinLog;

@Deprecated
public class RongRTCStream {

    protected MediaStreamTrack mediaStreamTrack;
    RCRTCMediaType mediaType;
    String mediaUrl;
    String mediaId;
    String tag;
    String userId;
    /**
     * Starts as NORMAL unless the full constructor passes a state, and that state may be null.
     */
    RCRTCResourceState state = RCRTCResourceState.NORMAL;
    boolean enable = true;

    public RongRTCStream() {
    }

    public RongRTCStream(String mediaId,RCRTCMediaType mediaType) {
        super();
        this.mediaId = mediaId;
        this.mediaType = mediaType;
    }

    public RongRTCStream(String mediaId, RCRTCMediaType mediaType, String url) {
        this(mediaId,mediaType);
        this.mediaUrl = url;
    }

    public RongRTCStream(String mediaId, RCRTCMediaType mediaType,
                         String url, String tag, String userId, RCRTCResourceState resourceState){
        this(mediaId,mediaType,url);
        this.tag = tag;
        this.userId = userId;
        this.state = resourceState;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    public RCRTCMediaType getRCRTCMediaType() {
        return mediaType;
    }

    public String getTag() {
        return tag;
    }

    public String getMediaId() {
        return this.mediaId;
    }

    public void setRCRTCMediaType(RCRTCMediaType mediaType) {
        this.mediaType = mediaType;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return "RongRTCStream{" +
                "mediaType=" + mediaType +
                ", mediaUrl='" + mediaUrl + '\'' +
                ", mediaId='" + mediaId + '\'' +
                ", tag='" + tag + '\'' +
                ", userId='" + userId + '\'' +
                ", resourceState=" + state +
                '}';
    }

    /**
     * Clears only url and id and puts the state back to NORMAL; type, tag, user and the enabled
     * flag stay. Once the id is null, equals and hashCode treat the stream as id-less.
     */
    protected void release(){
        this.mediaUrl = null;
        this.mediaId = null;
        this.state = RCRTCResourceState.NORMAL;
    }

    public RCRTCResourceState getRCRTCResourceState(){
        return this.state;
    }

    public void setRCRTCResourceState(RCRTCResourceState resourceState){
        this.state = resourceState;
    }

    @Override
    public boolean equals(Object obj) {
        // Identity is checked first; otherwise media types are compared by reference and ids with
        // TextUtils.equals, which treats two null ids as equal.
        boolean result = super.equals(obj);
        if (!result && obj instanceof RongRTCStream) {
            RCRTCMediaType type = this.getRCRTCMediaType();
            result = type == ((RongRTCStream) obj).getRCRTCMediaType() &&
                    TextUtils.equals(this.getMediaId(), ((RongRTCStream) obj).getMediaId());

        }
        return result;
    }

    @Override
    public int hashCode() {
        RCRTCMediaType type = this.getRCRTCMediaType();
        String id = this.getMediaId();
        // Computes 31 * typeHash + idHash, with a null part counted as 0, so objects that are
        // equal by equals always get the same hash.
        return 31 * (type != null ? type.hashCode() : 0) + (id != null ? id.hashCode() : 0);
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
        // The flag is stored even when there is no track yet; only a track that is present has its
        // enabled state changed here.
        FinLog.i(getClass().getSimpleName(), "setEnable " + mediaId + "  " +  mediaType + " as " + enable);
        if(mediaStreamTrack != null) {
            mediaStreamTrack.setEnabled(enable);
        }
    }

    public MediaStreamTrack getMediaStreamTrack() {
        return mediaStreamTrack;
    }

    public boolean isEnable() {
        return enable;
    }
}
