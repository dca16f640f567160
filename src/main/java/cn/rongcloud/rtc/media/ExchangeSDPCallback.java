package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

import java.util.List;

/**
 * Callback for an SDP exchange; exactly one of onSuccess or onFailed is expected per exchange, and
 * tag carries back whatever the caller passed in.
 */
public interface ExchangeSDPCallback {

    /**
     * SDP 交换成功。<br>
     *
     * SDP exchange succeeded.
     *
     * @param localDescription {@link SessionDescription}
     * @param remoteStreams : 远端已存在资源{@link MediaResourceInfo}
     * @param tag : Custom mark
     */
    void onSuccess(SessionDescription localDescription,
                   List<MediaResourceInfo> remoteStreams,
                   Object tag);


    /**
     * Exchange SDP failed.<br>
     *
     * @param code : 错误码<br>
     *             Error code
     */
    void onFailed(RTCErrorCode code);
}
