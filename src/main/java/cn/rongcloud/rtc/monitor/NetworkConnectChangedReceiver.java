/*
 * Listens for connectivity broadcasts and reads the active network. When that network is both
 * available and connected, it maps its type to a NetState and passes the result to the RTC engine
 * singleton; otherwise the event is only logged.
 */
package cn.rongcloud.rtc.monitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.rongcloud.rtc.engine.RTCEngineImpl;
import cn.rongcloud.rtc.utils.FinLog;
import cn.rongcloud.rtc.utils.NetState;

import io.rong.common.RLog;

public class NetworkConnectChangedReceiver extends BroadcastReceiver {

  private String TAG = "NetworkConnectChangedReceiver";

  /**
   * Kept across broadcasts. A connected network that is neither Wi-Fi nor mobile leaves the
   * previous value unchanged, and that value is reported again.
   */
  private NetState state = NetState.NONE;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null || intent.getAction() == null) {
      return;
    }
    ConnectivityManager manager =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo networkInfo = null;
    try {
      RLog.d(TAG, "intent : " + intent.toString());
      networkInfo = manager.getActiveNetworkInfo();
      RLog.d(
          TAG,
          "network : "
              + (networkInfo == null
                  ? "null"
                  : (networkInfo.isAvailable() + " " + networkInfo.isConnected())));
    } catch (Exception e) {
      RLog.e(TAG, "getActiveNetworkInfo Exception", e);
    }
    // A null result counts as unavailable, including when the lookup above threw, so the engine is
    // not notified.
    boolean networkAvailable = networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected();
    if (!networkAvailable) {
      FinLog.v(TAG, "network unAvailable");
      return;
    }
    FinLog.v(TAG, "networkInfo = " + networkInfo);
    if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
      state = NetState.WIFI;
    } else if (networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
      state = NetState.MOBILE;
    }

    RTCEngineImpl.getInstance().onNetStateChanged(state);
  }
}
