package cn.rongcloud.rtc.api.stream;

import cn.rongcloud.rtc.api.callback.IRCRTCAudioDataListener;

/**
 * 音频输出流
 */
public interface RCRTCAudioOutputStream extends RCRTCOutputStream {

    /**
     * Receives the captured PCM of this stream before it is sent. Null removes the listener.
     */
    void setAudioDataListener(IRCRTCAudioDataListener listener);
}
