/*
 * Stand-in for the media engine (WebRTC-style, native in the product): receiver of legacy stats.
 */
package cn.rongcloud.rtc.core;

public interface StatsObserver {

    void onComplete(StatsReport[] reports);
}
