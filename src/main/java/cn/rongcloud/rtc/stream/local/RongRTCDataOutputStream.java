/*
 * Package-private stream that adds nothing beyond passing a stream id and media type to
 * RongRTCStream.
 */
package cn.rongcloud.rtc.stream.local;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * @deprecated
 * 本地数据输出流
 */
@Deprecated
class RongRTCDataOutputStream extends RongRTCStream {

    RongRTCDataOutputStream(String streamId, RCRTCMediaType type) {
        super(streamId, type);
    }

}
