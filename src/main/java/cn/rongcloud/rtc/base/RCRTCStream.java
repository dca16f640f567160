package cn.rongcloud.rtc.base;

/**
 * Common contract for a media stream. RONG_TAG is a constant shared by every implementer.
 */
public interface RCRTCStream {
    String RONG_TAG = "RongCloudRTC";

    String getTag();

    /**
     * @~chinese
     * 流 Id。
     *
     * @return  流资源 Id
     */
    String getStreamId();

    /**
     * @~chinese
     * 流类型。
     *
     * @return 流类型 {@link RCRTCMediaType}
     */
    RCRTCMediaType getMediaType();

    void mute(boolean mute);

    boolean isMute();

    /**
     * @~chinese
     * 获取资源状态。
     * @return  资源状态参考： {@link RCRTCResourceState}
     */
    RCRTCResourceState getResourceState();
}
