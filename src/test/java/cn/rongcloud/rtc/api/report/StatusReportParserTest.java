/*
 * Checks how StatusReportParser turns the media engine's stats reports into a StatusReport and
 * into audio-level callbacks. Each test parses twice with the same parser, because rates come from
 * how much the byte and packet counters grew between parses. Engine track ids are resolved through
 * RTCTrackIdDB and then through owners, which maps a library track id to its user. The id map is a
 * process-wide singleton, so @After clears it between tests.
 */
package cn.rongcloud.rtc.api.report;

import static org.junit.Assert.assertEquals;

import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.core.StatsReport;
import cn.rongcloud.rtc.webrtc.RTCTrackIdDB;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How the status reports are computed from the media engine's stats. */
@RunWith(RobolectricTestRunner.class)
public class StatusReportParserTest {

  private final StatusReportParser parser = new StatusReportParser();
  private final HashMap<String, ReportUserInfo> owners = new HashMap<>();
  private final Captured captured = new Captured();

  /**
   * Keeps only the latest value passed to each listener method, so after a parse it holds that
   * parse's output.
   */
  private static class Captured extends IRCRTCStatusReportListener {
    StatusReport report;
    String inputLevel;
    Map<String, String> receivedLevels;

    @Override
    public void onConnectionStats(StatusReport report) {
      this.report = report;
    }

    @Override
    public void onAudioInputLevel(String level) {
      inputLevel = level;
    }

    @Override
    public void onAudioReceivedLevel(HashMap<String, String> levels) {
      // Copies the map, so the assertions see its contents at callback time even if the passed map
      // changes later.
      receivedLevels = new HashMap<>(levels);
    }
  }

  @After
  public void forgetTracks() {
    RTCTrackIdDB.getInstance().clear();
  }

  /** values as name, value pairs */
  private static StatsReport report(String type, String... values) {
    // Values are taken in name, value pairs, so a trailing name without a value is dropped.
    StatsReport.Value[] list = new StatsReport.Value[values.length / 2];
    for (int i = 0; i < list.length; i++) {
      list[i] = new StatsReport.Value(values[2 * i], values[2 * i + 1]);
    }
    // The report id is built from the type and the number of values, for example
    // "googCandidatePair-8".
    return new StatsReport(type + "-" + values.length, type, 0, list);
  }

  /**
   * The active pair reports rtt 7 and an inactive one 99, so a test can tell which pair the rtt
   * was taken from.
   */
  private static StatsReport pair(boolean active, long bytesReceived, long bytesSent) {
    return report("googCandidatePair", "googActiveConnection", String.valueOf(active),
        "bytesReceived", String.valueOf(bytesReceived), "bytesSent", String.valueOf(bytesSent),
        "googRtt", active ? "7" : "99");
  }

  private static StatsReport receivedAudio(String engineTrackId, long bytes, long packets,
      long lost) {
    return report("ssrc", "audioOutputLevel", "5000", "bytesReceived", String.valueOf(bytes),
        "mediaType", "audio", "packetsReceived", String.valueOf(packets), "googTrackId",
        engineTrackId, "packetsLost", String.valueOf(lost));
  }

  private static StatsReport sentAudio(String engineTrackId, long bytes, long packets) {
    return report("ssrc", "audioInputLevel", "32000", "bytesSent", String.valueOf(bytes),
        "mediaType", "audio", "packetsSent", String.valueOf(packets), "googTrackId",
        engineTrackId, "packetsLost", "0");
  }

  private StatusReport parse(StatsReport... reports) {
    parser.parseAndCallback(reports, owners, captured);
    return captured.report;
  }

  @Test
  public void ratesAreTheGrowthSinceTheLastParseAndReceivedTracksBelongToUsers() {
    RTCTrackIdDB.getInstance().addTrackId("engine-1", "userB_cam_audio");
    owners.put("userB_cam_audio", new ReportUserInfo("userB", "userB_cam"));

    // bytes * 8 / 1024 = kbit: 12800 bytes are 100 kbit
    parse(pair(true, 12800, 25600), pair(false, 999999, 999999),
        receivedAudio("engine-1", 12800, 100, 0));
    // Trace: received bytes on the active pair grow 12800 to 38400, a growth of 25600 bytes, which
    // is 200 kbit; sent bytes grow 25600 to 51200, also 200. The inactive pair's 999999 counters
    // play no part. Audio bytes grow by 12800, which is 100 kbit. Packets received grow by 90 and
    // lost by 10, so 10 of 100.
    StatusReport second = parse(pair(true, 38400, 51200),
        receivedAudio("engine-1", 25600, 190, 10), receivedAudio("engine-unknown", 99, 9, 0));

    assertEquals(200, second.bitRateRcv);
    assertEquals(200, second.bitRateSend);
    assertEquals(7, second.rtt);
    // The key is the stream value from owners ("userB_cam"), not the track id, and the unmapped
    // "engine-unknown" track gets no entry.
    assertEquals(Collections.singleton("userB_cam"), second.statusAudioRcvs.keySet());
    StatusBean bean = second.statusAudioRcvs.get("userB_cam");
    assertEquals("userB", bean.uid);
    assertEquals(100, bean.bitRate);
    // 10 lost of 100 packets since the last parse
    assertEquals(10, bean.packetLostRate);
    // raw level 5000 is level 4 of 0-9
    assertEquals(Collections.singletonMap("userB", "4"), captured.receivedLevels);
  }

  @Test
  public void nothingSentSinceTheLastParseIsFullLoss() {
    // A local track is mapped to the same id.
    RTCTrackIdDB.getInstance().addTrackId("mic", "mic");
    owners.put("mic", new ReportUserInfo("userA", "userA_cam"));
    // No owners entry is added for this track, so its bean is keyed by the library track id itself
    // (see the last assertion).
    RTCTrackIdDB.getInstance().addTrackId("engine-1", "userB_cam_audio");

    parse(pair(true, 0, 25600), sentAudio("mic", 25600, 100));
    StatusReport second = parse(pair(true, 12800, 25600), sentAudio("mic", 25600, 100),
        receivedAudio("engine-1", 12800, 100, 0));

    // The sent counters stay at 25600 bytes and 100 packets, so growth is 0, which gives rate 0
    // and packet loss 100.
    assertEquals(0, second.bitRateSend);
    StatusBean sent = second.statusAudioSends.get("userA_cam");
    assertEquals(0, sent.bitRate);
    assertEquals(100, sent.packetLostRate);
    // This track first appears in the second parse, so there is no earlier sample to grow from and
    // its rate is 0.
    assertEquals(0, second.statusAudioRcvs.get("userB_cam_audio").bitRate);
    // raw level 32000 is the top level
    assertEquals("9", captured.inputLevel);
  }
}
