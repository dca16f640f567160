package cn.rongcloud.rtc.api.stream;

/**
 * 音频输入流
 */
public interface RCRTCAudioInputStream extends RCRTCInputStream {
}
