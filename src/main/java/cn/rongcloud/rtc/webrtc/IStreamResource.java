package cn.rongcloud.rtc.webrtc;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.core.MediaStreamTrack;

/**
 * A media resource backed by one track. bindingTrack needs a non-empty tag and stream ID. A stream
 * ID plus media type is what matches a local resource to a server stream.
 */
public interface IStreamResource {

    /**
     * 获取资源tag
     * @return tag
     */
    String getTag();

    /**
     * 获取资源ID
     * @return streamId
     */
    String getStreamId();

    /**
     * 获取资源uri
     * @return uri
     */
    String getUri();

    /**
     * 获取资源媒体类型
     * @return
     */
    RCRTCMediaType getMediaType();

    /**
     * 设置资源绑定track
     * @param track
     */
    void setTrack(MediaStreamTrack track);

    /**
     * 获取资源绑定track
     * @return
     */
    MediaStreamTrack getTrack();

    /**
     * 获取流状态
     * @return
     */
    RCRTCResourceState getResourceState();

}
