/*
 * Collects one round of connection statistics: address, network type, bandwidth strings,
 * round-trip time and bitrates. It also holds per-track StatusBean entries, split by direction and
 * media type into four maps keyed by string. This object is what the status listener's
 * onConnectionStats receives.
 */
package cn.rongcloud.rtc.api.report;

import java.util.HashMap;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : StatusReport                                               *
 *                                            *
 * PackageName     : 音视频状态报告                                             *
 * Description     : 详细信息                                                   *
 *                   音频发送 audioSend 上行                                     *
 *                   视频发送 videoSend 上行                                     *
 *                   音频接收 audioRcv 下行                                      *
 *                   视频接收 videoRcv 下行                                      *
 ********************************************************************************/
public class StatusReport {
  public String ipAddress;
  public String packetsDiscardedOnSend;
  public String googAvailableSendBandwidth;
  public String networkType;
  public String googAvailableReceiveBandwidth;
  public int rtt;
  public long bitRateSend;
  public long bitRateRcv;
  /**
   * These totals have package access, so only code inside this package can read them; outside
   * callers see only bitRateSend and bitRateRcv.
   */
  long bitRateTotalSend;
  long bitRateTotalRcv;

  /**
   * Each map is created empty with the report, so a report with no tracks of a kind has an empty
   * map rather than null.
   */
  public HashMap<String, StatusBean> statusVideoSends = new HashMap<String, StatusBean>();
  public HashMap<String, StatusBean> statusAudioSends = new HashMap<String, StatusBean>();
  public HashMap<String, StatusBean> statusVideoRcvs = new HashMap<String, StatusBean>();
  public HashMap<String, StatusBean> statusAudioRcvs = new HashMap<String, StatusBean>();
}
