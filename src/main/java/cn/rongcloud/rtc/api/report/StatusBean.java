/*
 * Holds the statistics of one audio or video track, either sent or received, as flat fields. The
 * parser fills these fields, and the beans are stored in the four maps of StatusReport.
 */
package cn.rongcloud.rtc.api.report;

/********************************************************************************
 *                                                                              *
 * ClassName Name  : StatusBean                                                 *
 *                                            *
 * PackageName     : 音视频基础信息                                             *
 * Description     :                                                            *
 *                                                                              *
 ********************************************************************************/
public class StatusBean {
  public String uid;
  public String id;
  public String codecImplementationName;
  /**
   * Defaults to false, so a bean counts as a receive track unless this flag is set.
   */
  public boolean isSend = false;
  public String mediaType;
  public String codecName;

  public String nacksReceived;
  public int jitterReceived;
  public int firstReceived;

  public String plisReceived;
  public int audioLevel;
  public int frameWidth;
  public int frameHeight;
  public int frameRate;
  public int rtt;
  public long bitRate;
  public int renderDelayMs;
  public long packetLostRate;
  /**
   * These three counters have package access, so only code in this package can read or set them;
   * callers outside see just the public fields.
   */
  long packets;
  long packetsLost;
  long totalBitRate;
}
