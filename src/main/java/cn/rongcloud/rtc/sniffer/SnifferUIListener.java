/*
 * Moves sniffer results onto the UI thread: package-private onSuccess and onFailed each post a
 * Runnable through RTCEngineImpl, which then calls the matching abstract onUI method that
 * subclasses implement.
 */
package cn.rongcloud.rtc.sniffer;

import cn.rongcloud.rtc.engine.RTCEngineImpl;

/**
 * 该监听用于响应UI线程
 */
public abstract class SnifferUIListener {

    /**
     * snifferInfo is final so the Runnable can capture it; it is passed on unchanged.
     */
    void onSuccess(final SnifferInfo snifferInfo) {
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                onUISuccess(snifferInfo);
            }
        });
    }

    void onFailed() {
        RTCEngineImpl.getInstance().postUIThread(new Runnable() {
            @Override
            public void run() {
                onUIFailed();
            }
        });
    }

    /**
     * 网络探测失败，详情参见{@link SnifferInfo SnifferInfo}
     */
    public abstract void onUIFailed();

    /**
     * 网络探测成功，详情参见{@link SnifferInfo SnifferInfo}
     */
    public abstract void onUISuccess(SnifferInfo snifferInfo);
}
