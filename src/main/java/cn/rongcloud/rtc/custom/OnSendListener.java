package cn.rongcloud.rtc.custom;

import cn.rongcloud.rtc.stream.local.RongRTCAVOutputStream;

/**
 * 发送数据监听接口
 */
public interface OnSendListener {

    /**
     * 发送数据开始
     *
     * @param stream 发送流
     */
    void onSendStart(RongRTCAVOutputStream stream);

    /**
     * 发送失败
     */
    void onSendFailed();

    /**
     * 发送数据结束。
     *
     * @param stream 发送流
     */
    void onSendComplete(RongRTCAVOutputStream stream);
}
