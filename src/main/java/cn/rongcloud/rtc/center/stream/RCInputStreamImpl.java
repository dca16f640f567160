/*
 * Remote stream record that sets its uri and user id at construction and tracks a subscription
 * state, which starts at INIT.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;

public class RCInputStreamImpl extends RCStreamImpl implements RCRTCInputStream {
    private RCRTCSubscribeState inputStreamState = RCRTCSubscribeState.INIT;

    public RCInputStreamImpl(String userId, String streamId, RCRTCMediaType mediaType, String msid, String uri) {
        super(streamId, mediaType, msid);
        setUri(uri);
        setUserId(userId);
    }

    /**
     * Lets the stream id be replaced after construction, overwriting the value given to the
     * constructor.
     */
    public void setStreamId(String temStreamId) {
        this.streamId = temStreamId;
    }

    public RCRTCSubscribeState getSubscribeState() {
        return inputStreamState;
    }

    public void setSubscribeState(RCRTCSubscribeState inputStreamState) {
        this.inputStreamState = inputStreamState;
    }
}
