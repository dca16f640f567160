/*
 * Builds audio-typed input streams for a remote user, either from an explicit tag, stream ID and
 * URI or from a MediaResourceInfo, always passing RCRTCMediaType.AUDIO to the parent.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.proxy.message.messagebeans.MediaResourceInfo;

/**
 * 输入音频流实现类
 */
public class RCRTCAudioInputStreamImpl extends RCInputStreamImpl implements RCRTCAudioInputStream {

    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId, String uri) {
        super(userId, tag, RCRTCMediaType.AUDIO, streamId, uri);
    }

    public RCRTCAudioInputStreamImpl(String userId, String tag, String streamId) {
        // Without a URI the parent receives an empty string rather than null.
        super(userId, tag, RCRTCMediaType.AUDIO, streamId, "");
    }

    public RCRTCAudioInputStreamImpl(String userId, MediaResourceInfo resourceInfo) {
        super(userId, resourceInfo.getTag(), RCRTCMediaType.AUDIO, resourceInfo.getStreamId(), resourceInfo.getUri());
        // The resource state is copied as well, so the stream starts in the state the resource
        // reported instead of the default one.
        setResourceState(resourceInfo.getRCRTCResourceState());
    }
}
