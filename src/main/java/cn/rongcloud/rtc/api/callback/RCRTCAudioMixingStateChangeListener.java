package cn.rongcloud.rtc.api.callback;

import cn.rongcloud.rtc.api.RCRTCAudioMixer;

/**
 * Receives the state changes of the shared audio mixer (PLAY, PAUSED, STOPPED).
 */
public interface RCRTCAudioMixingStateChangeListener {

    /**
     * @param state the mixer's new state
     */
    void onMixingStateChanged(RCRTCAudioMixer.MixingState state);
}
