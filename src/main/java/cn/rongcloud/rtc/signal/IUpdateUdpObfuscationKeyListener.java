package cn.rongcloud.rtc.signal;

/**
 * Receives the UDP obfuscation key that the media server sends back in its answers.
 */
public interface IUpdateUdpObfuscationKeyListener {
    void onUpdate(String obfuscationKey);
}
