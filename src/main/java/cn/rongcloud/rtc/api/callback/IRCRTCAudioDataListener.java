package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.base.RCRTCAudioFrame;

/**
 * Receives PCM audio (local capture or remote playback) before it is used.
 */
public interface IRCRTCAudioDataListener {

    /**
     * The frame object and its byte array are reused for every callback; copy them to keep the
     * data.
     *
     * @param audioFrame the current PCM frame
     * @return null to leave the frame unchanged, or replacement PCM of the same length
     */
    byte[] onAudioFrame(RCRTCAudioFrame audioFrame);
}
