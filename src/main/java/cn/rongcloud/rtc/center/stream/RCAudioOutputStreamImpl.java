/*
 * Audio-only output stream that fixes its media type to AUDIO, builds its stream id from the user
 * id and tag, and keeps one replaceable audio data listener.
 */
package cn.rongcloud.rtc.center.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;
import cn.rongcloud.rtc.api.stream.RCRTCAudioOutputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;

public class RCAudioOutputStreamImpl extends RCOutputStreamImpl implements
        RCRTCAudioOutputStream {

    protected IRCRTCAudioDataListener mAudioDataListener;

    public RCAudioOutputStreamImpl(String tag, String userId) {
        // The stream id passed up is built by the inherited makeStreamId from the same userId and
        // tag.
        super(tag, RCRTCMediaType.AUDIO, makeStreamId(userId, tag));
        setUserId(userId);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
        super.stop();
    }

    @Override
    public void release() {
        mAudioDataListener = null;
    }

    @Override
    public void setAudioDataListener(IRCRTCAudioDataListener listener) {
        mAudioDataListener = listener;
    }

}
