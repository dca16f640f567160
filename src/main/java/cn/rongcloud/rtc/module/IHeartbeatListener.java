/*
 * Callback pair for heartbeat results, carrying the heartbeat info on both paths.
 */
package cn.rongcloud.rtc.module;

import cn.rongcloud.rtc.base.RTCErrorCode;

public interface IHeartbeatListener {
  void onSuccess(String heartbeatInfo);

  void onFailed(RTCErrorCode errorCode, String heartbeatInfo);
}
