package cn.rongcloud.rtc.api;

import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

import java.util.List;

/**
 * A remote participant and the streams it has published.
 */
public interface RCRTCRemoteUser extends RCRTCUser {

    /**
     * Whether the stream belongs to this user.
     */
    boolean containsStream(RCRTCInputStream stream);

    /**
     * Switch the subscribed default video stream from tiny to normal.
     */
    void switchToNormalStream(IRCRTCResultCallback callback);

    /**
     * Switch the subscribed default video stream from normal to tiny.
     */
    void switchToTinyStream(IRCRTCResultCallback callback);

    /**
     * A copy of the user's published streams.
     */
    List<RCRTCInputStream> getStreams();

    /**
     * @return the stream with this tag and media type, or null when there is none
     */
    RCRTCInputStream getStream(String tag, RCRTCMediaType mediaType);
}
