package cn.rongcloud.rtc.earmonitor;

import android.content.Context;

/**
 * Ear monitor backend. enable() returns 0 on success, and EarMonitorManager treats any other value
 * as failure.
 */
public interface EarMonitor {
  /**
   * 初始化
   * @param context 上下文
   */
  void init(Context context);

  /**
   * 查询耳返是否已使能
   * @return 耳返是否已经使能
   */
  boolean isEnabled();

  /**
   * 启用耳返功能
   * @return 操作结果
   */
  int enable();

  /**
   * 关闭耳返功能
   */
  void disable();

  /**
   * 查询耳返是否支持
   * @return 耳返是否支持
   */
  boolean isSupported();

  /**
   * 调整耳返声音
   * @param percent 百分比
   */
  void adjustVolume(int percent);

  /**
   * 销毁释放耳返对象
   */
  void destroy();
}
