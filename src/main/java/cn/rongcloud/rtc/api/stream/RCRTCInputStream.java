package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.base.RCRTCStream;
import cn.rongcloud.rtc.webrtc.IStreamResource;

/**
 * A stream published by a remote user, as seen by a subscriber.
 */
public interface RCRTCInputStream extends RCRTCStream, IStreamResource {
}
