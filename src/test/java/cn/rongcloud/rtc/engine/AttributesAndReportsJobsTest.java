/*
 * Tests the attribute, message and status-report calls of a joined room against a second
 * participant, "userB", which is an ImPeer in the same room. Each test connects that peer with
 * peerInRoom before it calls join(ROOM), and waits on a Result for each callback. Attribute
 * changes carry a Note, and the peer must receive that Note. The report tests drive Robolectric's
 * clock with advance and advanceUntil, because the report loops post delayed work. config() picks
 * the report interval from the running test's name.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCLocalUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCStatusReportListener;
import cn.rongcloud.rtc.api.report.StatusBean;
import cn.rongcloud.rtc.api.report.StatusReport;
import cn.rongcloud.rtc.base.RTCErrorCode;
import io.rong.imlib.IRongCoreCallback;
import io.rong.imlib.IRongCoreEnum;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowSystemClock;

/** Room and user attributes, room messages, and status reports. */
public class AttributesAndReportsJobsTest extends EngineTestBase {

  /**
   * The peer, the local join and the ImServer lookups in lastState all use this room id, so they
   * meet in one room.
   */
  private static final String ROOM = "room23";

  /**
   * config() reads the running method's name from this rule. Renaming the reportIntervalUnder100
   * test would therefore silently give it the 100 ms interval.
   */
  @Rule public final TestName testName = new TestName();

  /** An app message: its text is the whole body. */
  @MessageTag("Test:Note")
  public static class Note extends MessageContent {
    final String text;

    public Note(String text) {
      this.text = text;
    }

    /**
     * Decodes a body as UTF-8, the reverse of encode, so a Note survives the round trip with its
     * text unchanged.
     */
    public Note(byte[] data) {
      this.text = new String(data, StandardCharsets.UTF_8);
    }

    @Override
    public byte[] encode() {
      return text.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
      return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {}
  }

  /** Reports every 100 ms; the fallback test asks for 50 ms. */
  @Override
  protected RCRTCConfig config() {
    // For reportIntervalUnder100FallsBackToOneSecond the prefix matches, so the interval is 50;
    // every other test gets 100.
    int interval = testName.getMethodName().startsWith("reportIntervalUnder100") ? 50 : 100;
    return RCRTCConfig.Builder.create().setStatusReportInterval(interval).build();
  }

  /**
   * The report loops post delayed on their own loopers, which run on Robolectric's clock: it is
   * moved on in steps of stepMillis until the condition holds (at most 200 steps).
   */
  private static void advanceUntil(long stepMillis, Callable<Boolean> condition) throws Exception {
    // Stops as soon as the condition holds. With a step of 100 it moves the clock at most 20 s.
    // The 20 ms real sleep gives the looper threads time to run the work the clock advance just
    // made due.
    for (int i = 0; i < 200 && !Boolean.TRUE.equals(condition.call()); i++) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(stepMillis));
      Thread.sleep(20);
    }
    // The condition is checked once more after the loop, so running out of steps fails with this
    // message rather than passing silently.
    assertTrue("condition not met in 200 steps", condition.call());
  }

  /** Moves the clock on by totalMillis in steps of 50 ms, letting the loopers run. */
  private static void advance(long totalMillis) throws Exception {
    // The total is rounded up to whole 50 ms steps. For example, 1000 gives 20 steps, and 120
    // gives 3 steps, which is 150 ms of clock.
    for (long t = 0; t < totalMillis; t += 50) {
      ShadowSystemClock.advanceBy(Duration.ofMillis(50));
      Thread.sleep(20);
    }
  }

  private ImPeer peerInRoom() {
    // awaitNote casts the received content to Note, so the type is registered before the peer
    // connects.
    RongCoreClient.registerMessageType(Note.class);
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom(ROOM);
    return b;
  }

  private static String awaitNote(ImPeer peer) {
    // Waits up to 5000 ms. A null result fails the test, and the sender must be the local USER.
    Message m = peer.awaitMessage("Test:Note", 5000);
    assertNotNull("no Test:Note reached " + peer.getUserId(), m);
    assertEquals(USER, m.getSenderUserId());
    return ((Note) m.getContent()).text;
  }

  private static Map<String, String> map(String... keyValues) {
    Map<String, String> map = new HashMap<>();
    // Arguments are read as key/value pairs. An odd count throws on keyValues[i + 1], and no
    // arguments give the empty map used to check deleted attributes.
    for (int i = 0; i < keyValues.length; i += 2) {
      map.put(keyValues[i], keyValues[i + 1]);
    }
    return map;
  }

  /**
   * Adapts the IM send callback to a Result. The IM error's numeric value goes through
   * RTCErrorCode.valueOf, which imErrorsComeBackThroughValueOf checks.
   */
  private static class Sent implements IRongCoreCallback.ISendMessageCallback {
    final Result<Message> result = new Result<>();

    @Override
    public void onSuccess(Message message) {
      result.data().onSuccess(message);
    }

    @Override
    public void onError(Message message, IRongCoreEnum.CoreErrorCode code) {
      result.data().onFailed(RTCErrorCode.valueOf(code.getValue()));
    }
  }

  // ---------------------------------------------------------------------------------------------

  @Test
  public void attributesAndMessagesReachTheOtherParticipant() throws Exception {
    ImPeer b = peerInRoom();
    RCRTCRoom room = join(ROOM);
    RCRTCLocalUser me = room.getLocalUser();

    Result<Void> set = new Result<>();
    // Each set waits for its own success before the peer's Note is awaited, so the notes arrive in
    // order.
    room.setRoomAttribute("k1", "v1", new Note("room set"), set.plain());
    set.success();
    assertEquals("room set", awaitNote(b));
    Result<Void> set2 = new Result<>();
    room.setRoomAttributeValue("k2", "v2", new Note("room set value"), set2.plain());
    set2.success();
    assertEquals("room set value", awaitNote(b));
    Result<Void> userSet = new Result<>();
    me.setAttributeValue("u1", "w1", new Note("user set"), userSet.plain());
    userSet.success();
    assertEquals("user set", awaitNote(b));

    Result<Map<String, String>> all = new Result<>();
    // A null key list returns every room attribute.
    room.getRoomAttributes(null, all.data());
    assertEquals(map("k1", "v1", "k2", "v2"), all.success());
    Result<Map<String, String>> some = new Result<>();
    // "none" was never set, so it is left out instead of being mapped to null.
    room.getRoomAttributes(Arrays.asList("k2", "none"), some.data());
    assertEquals(map("k2", "v2"), some.success());
    Result<Map<String, String>> mine = new Result<>();
    me.getAttributes(null, mine.data());
    assertEquals(map("u1", "w1"), mine.success());

    Result<Void> del = new Result<>();
    room.deleteRoomAttributes(Collections.singletonList("k1"), new Note("room del"), del.plain());
    del.success();
    assertEquals("room del", awaitNote(b));
    // Read straight from ImServer, so the deletion is checked on the server side too.
    assertEquals(map("k2", "v2"), ImServer.getInstance().getRoomAttributes(ROOM));
    Result<Void> userDel = new Result<>();
    // No message is sent with this delete, so there is no Note to await for it.
    me.deleteAttributes(Collections.singletonList("u1"), null, userDel.plain());
    userDel.success();
    Result<Map<String, String>> none = new Result<>();
    me.getAttributes(null, none.data());
    assertEquals(map(), none.success());

    Sent sent = new Sent();
    room.sendMessage(new Note("hello"), sent);
    // The object name of the sent message is the @MessageTag of Note.
    assertEquals("Test:Note", sent.result.success().getObjectName());
    assertEquals("hello", awaitNote(b));
  }

  // ---------------------------------------------------------------------------------------------

  /** Collects what the listener gets. */
  private static class Reports extends IRCRTCStatusReportListener {
    /**
     * The listener adds entries while the test thread reads them in advanceUntil conditions, so
     * copy-on-write lists are used and reads need no locking.
     */
    final List<StatusReport> stats = new CopyOnWriteArrayList<>();
    final List<String> inputLevels = new CopyOnWriteArrayList<>();
    final List<HashMap<String, String>> receivedLevels = new CopyOnWriteArrayList<>();

    @Override
    public void onConnectionStats(StatusReport report) {
      stats.add(report);
    }

    @Override
    public void onAudioInputLevel(String level) {
      inputLevels.add(level);
    }

    @Override
    public void onAudioReceivedLevel(HashMap<String, String> levels) {
      // Stores a copy, so each entry keeps the levels of that one callback.
      receivedLevels.add(new HashMap<>(levels));
    }

    StatusReport last() {
      return stats.isEmpty() ? null : stats.get(stats.size() - 1);
    }
  }

  private RCRTCRoom publishAndSubscribe(ImPeer b) throws Exception {
    // The peer publishes before the local join. Its streams then show up as remote streams with
    // the id userB_RongCloudRTC.
    b.publish(ROOM, "RongCloudRTC", 0, 1);
    RCRTCRoom room = join(ROOM);
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishDefaultStreams(pub.plain());
    pub.success();
    Result<Void> sub = new Result<>();
    // Subscribes to every stream the remote user has, so both audio and video receive stats
    // appear.
    room.getLocalUser().subscribeStreams(room.getRemoteUser("userB").getStreams(), sub.plain());
    sub.success();
    return room;
  }

  @Test
  public void statusReportsEveryIntervalUntilUnregistered() throws Exception {
    ImPeer b = peerInRoom();
    final Reports reports = new Reports();
    engine.registerStatusReportListener(reports);
    publishAndSubscribe(b);

    // Stream ids are the user id joined to the "RongCloudRTC" tag.
    final String mine = USER + "_RongCloudRTC";
    final String theirs = "userB_RongCloudRTC";
    // Waits for one report that holds both send and both receive entries, plus at least one
    // received-levels callback.
    advanceUntil(100, () -> {
      StatusReport r = reports.last();
      return r != null && r.statusAudioSends.containsKey(mine)
          && r.statusVideoSends.containsKey(mine) && r.statusAudioRcvs.containsKey(theirs)
          && r.statusVideoRcvs.containsKey(theirs) && !reports.receivedLevels.isEmpty();
    });
    StatusReport r = reports.last();
    assertEquals(1, r.rtt);
    assertEquals(USER, r.statusVideoSends.get(mine).uid);
    assertEquals("userB", r.statusAudioRcvs.get(theirs).uid);
    assertEquals("video", r.statusVideoRcvs.get(theirs).mediaType);
    assertNotNull(reports.inputLevels.get(0));
    assertTrue(reports.receivedLevels.get(reports.receivedLevels.size() - 1).containsKey("userB"));

    // every 100 ms
    int before = reports.stats.size();
    advance(1000);
    // At a 100 ms interval, 1000 ms allows about 10 reports. The bound of 5 leaves room for looper
    // timing.
    assertTrue(reports.stats.size() - before >= 5);

    // registered on the engine, so it still hears the next room after a leave
    Result<Void> leave = new Result<>();
    // The leave and rejoin check that the engine-level registration outlives the room.
    engine.leaveRoom(leave.plain());
    leave.success();
    join(ROOM);
    int afterRejoin = reports.stats.size();
    advanceUntil(100, () -> reports.stats.size() > afterRejoin);

    engine.unregisterStatusReportListener();
    // The first 200 ms drain any report already due. After that the count must stay the same for
    // 500 ms.
    advance(200);
    int count = reports.stats.size();
    advance(500);
    assertEquals(count, reports.stats.size());
  }

  /** The last statistics text of the user that starts with the prefix, or null. */
  private static String lastState(String prefix) {
    // Later matches overwrite earlier ones, so the last state in list order with this prefix wins.
    String found = null;
    for (String state : ImServer.getInstance().getUserStates(ROOM, USER)) {
      if (state.startsWith(prefix)) {
        found = state;
      }
    }
    return found;
  }

  private static boolean hasRow(String state, String rowStart) {
    // A row must follow a line break. The prefix at the very start of the text therefore never
    // counts as a row.
    return state.contains("\r" + rowStart) || state.contains("\n" + rowStart);
  }

  @Test
  public void qualityReportReachesTheImServer() throws Exception {
    ImPeer b = peerInRoom();
    publishAndSubscribe(b);
    // every 2 s: R3 for what is sent, R4 for what is received, one row per track with the
    // values parsed for it
    advanceUntil(500, () -> lastState("R4\t") != null);
    // The state text is the failure message, so a failing run shows the whole report.
    assertTrue(lastState("R3\t"), hasRow(lastState("R3\t"), "userA_RongCloudRTC_audio\topus\t"));
    assertTrue(lastState("R4\t"), hasRow(lastState("R4\t"), "userB_RongCloudRTC_video\tH264\t"));
  }

  // ---------------------------------------------------------------------------------------------
  // rules and error paths

  @Test
  public void imErrorsComeBackThroughValueOf() throws Exception {
    peerInRoom();
    RCRTCRoom room = join(ROOM);
    Result<Void> emptyKey = new Result<>();
    // The IM rejects the empty key with PARAMETER_ERROR. valueOf gives UnknownError while keeping
    // the IM's numeric value, as the next two asserts check.
    room.setRoomAttribute("", "v", null, emptyKey.plain());
    RTCErrorCode code = emptyKey.error();
    assertEquals(RTCErrorCode.UnknownError, code);
    assertEquals(IRongCoreEnum.CoreErrorCode.PARAMETER_ERROR.getValue(), code.getValue());

    // the server no longer counts the user as a member (40003)
    ImServer.getInstance().exit(USER, ROOM, ImServer.STATE_LEFT);
    Result<Map<String, String>> get = new Result<>();
    room.getLocalUser().getAttributes(null, get.data());
    assertEquals(RTCErrorCode.RongRTCCodeNoMatchedRoom, get.error());
    Sent sent = new Sent();
    room.sendMessage(new Note("late"), sent);
    assertEquals(RTCErrorCode.RongRTCCodeNoMatchedRoom, sent.result.error());
  }

  @Test
  public void callsAfterLeaveRoomFail() throws Exception {
    ImPeer b = peerInRoom();
    RCRTCRoom room = join(ROOM);
    RCRTCLocalUser me = room.getLocalUser();
    Result<Void> leave = new Result<>();
    // After the leave, the attribute calls fail locally with RongRTCCodeNotInRoom. sendMessage
    // instead reports RongRTCCodeNoMatchedRoom, and the peer gets nothing within 200 ms.
    engine.leaveRoom(leave.plain());
    leave.success();

    Result<Void> set = new Result<>();
    room.setRoomAttribute("k", "v", new Note("after leave"), set.plain());
    assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, set.error());
    Result<Map<String, String>> get = new Result<>();
    me.getAttributes(null, get.data());
    assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, get.error());
    Sent sent = new Sent();
    room.sendMessage(new Note("after leave"), sent);
    assertEquals(RTCErrorCode.RongRTCCodeNoMatchedRoom, sent.result.error());
    assertNull(b.awaitMessage("Test:Note", 200));
  }

  @Test
  public void reportIntervalUnder100FallsBackToOneSecond() throws Exception {
    peerInRoom();
    join(ROOM);
    // registered in the room this time (the other test registers before joining)
    Reports reports = new Reports();
    // The requested 50 ms is under 100, so reports come every second. None arrive within 900 ms,
    // and the first arrives soon after.
    engine.registerStatusReportListener(reports);
    advance(900);
    assertTrue(reports.stats.isEmpty());
    advanceUntil(50, () -> !reports.stats.isEmpty());
  }
}
