/*
 * Receiving-side data stream that holds only the base stream fields. Its two receive hooks take
 * the stream and the payload, as bytes or as text, and do nothing unless a subclass overrides
 * them.
 */
package cn.rongcloud.rtc.stream.remote;

import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import cn.rongcloud.rtc.stream.RongRTCStream;

/**
 * 用户作为接收端时的数据输入流
 */
@Deprecated
class RongRTCDataInputStream extends RongRTCStream {
    public RongRTCDataInputStream(String streamId, RCRTCMediaType mediaType, String tag, String userId, String streamFrom, RCRTCResourceState resourceState) {
        super(streamId, mediaType, tag, userId, streamFrom, resourceState);
    }

    /**
     * 接收到发送端发送的字节数据，默认不处理
     */
    protected void receiveDataInputStream(RongRTCDataInputStream inputStream, byte[] message) {

    }

    /**
     * 接收到发送端发送的字符串，默认不处理
     */
    protected void receiveStringInputStream(RongRTCDataInputStream inputStream, String message) {

    }


}
