package cn.rongcloud.rtc.media;

import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.core.SessionDescription;

/**
 * Callback for a subscribe SDP exchange; the success result carries only the local description.
 */
public interface SubscribeSDPCallback {
    /**
     * SDP 交换成功。<br>
     * SDP exchange succeeded.
     *
     * @param localDescription {@link SessionDescription}
     * */
    void onSuccess(SessionDescription localDescription);

    /**
     * Exchange SDP failed.
     *
     * @param code : {@link RTCErrorCode}
     * */
    void onFailed(RTCErrorCode code);
}
