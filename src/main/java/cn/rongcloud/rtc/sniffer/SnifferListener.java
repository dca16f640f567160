/*
 * Callback base that reports whether a server probe found any reachable host.
 */
package cn.rongcloud.rtc.sniffer;

public abstract class SnifferListener {


    public abstract void onSuccess(SnifferInfo snifferInfo);


    public abstract void onFailed();
}
