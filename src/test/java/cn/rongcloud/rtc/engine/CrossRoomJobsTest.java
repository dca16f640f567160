/*
 * Tests cross-room invitations and other-room joins between the engine's user in ROOM_A and peers
 * driven through ImPeer, with ImServer holding members, attributes and PK entries. Events and
 * OtherEvents turn listener callbacks into strings queued for next(), which waits up to 10 s, so
 * each test checks events in arrival order. twoHosts must run before any helper that uses room,
 * events or hostB. hostBInvites, userAInvitesAndHostBAgrees, cancel and answer drive the
 * handshake; body() parses what hostB received, and pkOf reads the engine's PK map on its handler
 * thread. The tests check the messages each side gets, the PK entries the server and engine keep,
 * and the error codes returned for invitations that no longer exist.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOtherRoomEventsListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.RCOtherRoomImpl;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.proxy.message.messagebeans.InviteInfo;
import cn.rongcloud.rtc.proxy.message.messagebeans.PKInfo;
import io.rong.imlib.model.Message;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.junit.Test;

/** Cross-room invitations with a host in another room, and joining that room. */
public class CrossRoomJobsTest extends EngineTestBase {

  private static final String ROOM_A = "roomA";
  private static final String ROOM_B = "roomB";
  private static final String HOST_B = "hostB";

  /** Records the room listener's cross-room events as "name:arg|arg|...". */
  private static final class Events extends IRCRTCRoomEventsListener {
    /**
     * Unbounded and thread-safe, so callbacks on any thread can add while the test polls.
     */
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
      // poll gives null after 10 s with no event, and the assert turns that into a failure with
      // this message.
      String event = queue.poll(10, TimeUnit.SECONDS);
      assertNotNull("no room event in 10 s", event);
      return event;
    }

    /**
     * Args join with '|' after the colon, none before the first: add("finish", "roomB", "hostB")
     * gives "finish:roomB|hostB"; an empty extra leaves a trailing '|', and null prints as "null".
     */
    private void add(String name, Object... args) {
      StringBuilder sb = new StringBuilder(name).append(':');
      for (int i = 0; i < args.length; i++) {
        sb.append(i == 0 ? "" : "|").append(args[i]);
      }
      queue.add(sb.toString());
    }

    @Override
    public void onRequestJoinOtherRoom(String roomId, String userId, String extra) {
      add("request", roomId, userId, extra);
    }

    @Override
    public void onResponseJoinOtherRoom(String inviterRoomId, String inviterUserId,
        String inviteeRoomId, String inviteeUserId, boolean agree, String extra) {
      add("response", inviterRoomId, inviterUserId, inviteeRoomId, inviteeUserId, agree, extra);
    }

    @Override
    public void onCancelRequestOtherRoom(String roomId, String userId, String extra) {
      add("cancel", roomId, userId, extra);
    }

    @Override
    public void onFinishOtherRoom(String roomId, String userId) {
      add("finish", roomId, userId);
    }

    /**
     * Left empty: these events are not recorded.
     */
    @Override public void onUserJoined(RCRTCRemoteUser user) {}
    @Override public void onUserLeft(RCRTCRemoteUser user) {}
    @Override public void onUserOffline(RCRTCRemoteUser user) {}
    @Override public void onRemoteUserPublishResource(RCRTCRemoteUser u, List<RCRTCInputStream> s) {}
    @Override public void onRemoteUserUnpublishResource(RCRTCRemoteUser u, List<RCRTCInputStream> s) {}
    @Override public void onRemoteUserMuteAudio(RCRTCRemoteUser u, RCRTCInputStream s, boolean m) {}
    @Override public void onRemoteUserMuteVideo(RCRTCRemoteUser u, RCRTCInputStream s, boolean m) {}
    @Override public void onLeaveRoom(int reason) {}
    @Override public void onPublishLiveStreams(List<RCRTCInputStream> streams) {}
    @Override public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {}
  }

  /** Records the other room's user events and video tracks. */
  private static final class OtherEvents extends IRCRTCOtherRoomEventsListener {
    /**
     * Same waiting rule as Events: next() fails after 10 s without an event.
     */
    final BlockingQueue<String> queue = new LinkedBlockingQueue<>();

    String next() throws InterruptedException {
      String event = queue.poll(10, TimeUnit.SECONDS);
      assertNotNull("no other-room event in 10 s", event);
      return event;
    }

    @Override
    public void onUserJoined(RCRTCOtherRoom room, RCRTCRemoteUser user) {
      // The room id comes from the room passed to the callback, so events from different other
      // rooms stay apart.
      queue.add("joined:" + room.getRoomId() + "|" + user.getUserId());
    }

    @Override
    public void onUserLeft(RCRTCOtherRoom room, RCRTCRemoteUser user) {
      queue.add("left:" + room.getRoomId() + "|" + user.getUserId());
    }

    @Override
    public void onVideoTrackAdd(RCRTCOtherRoom room, String userId, String tag) {
      // tag is the stream tag, "RongCloudRTC" for hostB's streams in
      // joinSubscribeAndLeaveOtherRoom.
      queue.add("video:" + room.getRoomId() + "|" + userId + "|" + tag);
    }

    @Override public void onUserOffline(RCRTCOtherRoom r, RCRTCRemoteUser u) {}
    @Override public void onRemoteUserPublishResource(RCRTCOtherRoom r, RCRTCRemoteUser u, List<RCRTCInputStream> s) {}
    @Override public void onRemoteUserUnpublishResource(RCRTCOtherRoom r, RCRTCRemoteUser u, List<RCRTCInputStream> s) {}
    @Override public void onRemoteUserMuteAudio(RCRTCOtherRoom r, RCRTCRemoteUser u, RCRTCInputStream s, boolean m) {}
    @Override public void onRemoteUserMuteVideo(RCRTCOtherRoom r, RCRTCRemoteUser u, RCRTCInputStream s, boolean m) {}
    @Override public void onLeaveRoom(RCRTCOtherRoom r, int reason) {}
  }

  /**
   * Set by twoHosts; a test that skips it must not use these three fields.
   */
  private RCRTCRoom room;
  private Events events;
  private ImPeer hostB;

  /** userA in ROOM_A with the event recorder, hostB in ROOM_B. */
  private void twoHosts() throws Exception {
    // The listener is registered before hostB connects, so no cross-room event from hostB can
    // arrive unrecorded.
    room = join(ROOM_A);
    events = new Events();
    room.registerRoomListener(events);
    hostB = ImPeer.connect(HOST_B);
    hostB.joinRoom(ROOM_B);
  }

  private static JSONObject body(Message message) throws Exception {
    assertNotNull("the peer got no such message", message);
    // Encodes the message content back to bytes and parses it as UTF-8 JSON; a null message fails
    // the assert first.
    return new JSONObject(new String(message.getContent().encode(), StandardCharsets.UTF_8));
  }

  /** hostB invites userA as the library would: the InviteInfo JSON with the extra. */
  private void hostBInvites(String sessionId, String extra, int timeoutSeconds) {
    // userA in ROOM_A is the invitee and hostB in ROOM_B the inviter; the same session id and
    // timeout go both into the info and into the invite call.
    InviteInfo info = new InviteInfo(ROOM_A, USER, timeoutSeconds, sessionId, ROOM_B, HOST_B, true);
    hostB.invite(ROOM_B, USER, ROOM_A, info.toString(extra), sessionId, timeoutSeconds);
  }

  /** The PK entry the engine keeps for the other room (read on the engine thread). */
  private PKInfo pkOf(final String otherRoomId) throws Exception {
    // The one-slot array lets the lambda hand back its result, and the latch makes the test wait
    // until the handler has run it.
    final PKInfo[] found = new PKInfo[1];
    final CountDownLatch done = new CountDownLatch(1);
    engine.getHandler().post(() -> {
      // Keyed by the other room's id; null when the engine keeps no PK entry for it.
      found[0] = engine.mInRoomState.getMultiRoomManager().getRoomAttributesElement().get(otherRoomId);
      done.countDown();
    });
    // Fails if the handler does not run the read within 10 s.
    assertTrue(done.await(10, TimeUnit.SECONDS));
    return found[0];
  }

  /**
   * Cancels an invitation to hostB and returns its error; the tests call it when none is pending.
   */
  private RTCErrorCode cancel() throws Exception {
    Result<Void> r = new Result<>();
    room.getLocalUser().cancelRequestJoinOtherRoom(ROOM_B, HOST_B, "", r.plain());
    return r.error();
  }

  /**
   * Agrees to an invitation from hostB and returns its error; also used only when none is pending.
   */
  private RTCErrorCode answer() throws Exception {
    Result<Void> r = new Result<>();
    room.getLocalUser().responseJoinOtherRoom(ROOM_B, HOST_B, true, true, "", r.plain());
    return r.error();
  }

  /** userA invites hostB (checking what hostB gets), who agrees with the PK entry as a host would. */
  private String userAInvitesAndHostBAgrees() throws Exception {
    Result<Void> request = new Result<>();
    // No timeout is passed here; the inviteeTimeoutTime of 30 checked below is what this call
    // sends by itself.
    room.getLocalUser().requestJoinOtherRoom(ROOM_B, HOST_B, true, "pk?", request.plain());
    request.success();
    JSONObject invite = body(hostB.awaitMessage("RCRTC:invite", 5000));
    JSONObject info = new JSONObject(invite.getString("inviteInfo"));
    assertEquals(ROOM_A, info.getString("inviterRoomId"));
    assertEquals(USER, info.getString("inviterUserId"));
    assertEquals(30, info.getInt("inviteeTimeoutTime"));
    assertEquals("pk?", info.getString("extra"));
    String sessionId = invite.getString("inviteSessionId");
    // The PK key puts the inviter's room first: userA invited, so "roomA|roomB".
    String key = ROOM_A + "|" + ROOM_B;
    String pk = new PKInfo(USER, ROOM_A, true, HOST_B, ROOM_B, false, sessionId).getJSON();
    String answer = new JSONObject().put("inviteeUserId", HOST_B).put("inviteeRoomId", ROOM_B)
        .put("extra", "yes").put("MultiRoomKey", key).put("MultiRoomValue", pk).toString();
    // Answer code 1 means agree, while the refusing test expects 0; the key and the PK JSON go
    // both inside the answer and as separate arguments.
    hostB.answerInvite(ROOM_B, 1, USER, ROOM_A, sessionId, answer, key, pk);
    // The response event carries inviter, invitee, the agree flag and hostB's extra "yes", in that
    // order.
    assertEquals("response:" + ROOM_A + "|" + USER + "|" + ROOM_B + "|" + HOST_B + "|true|yes",
        events.next());
    return sessionId;
  }


  @Test
  public void invitationHandshakeBothWays() throws Exception {
    twoHosts();
    String sessionId = userAInvitesAndHostBAgrees();
    // The engine's PK entry for ROOM_B holds the session id from hostB's answer.
    assertEquals(sessionId, pkOf(ROOM_B).getInviteSessionId());
    // Once answered, the invitation is gone, so cancelling it fails.
    assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, cancel());

    // hostB invites userA, who agrees: the answer carries the PK entry both rooms keep.
    hostBInvites("s2", "again?", 30);
    assertEquals("request:" + ROOM_B + "|" + HOST_B + "|again?", events.next());
    Result<Void> response = new Result<>();
    room.getLocalUser().responseJoinOtherRoom(ROOM_B, HOST_B, true, false, "ok", response.plain());
    response.success();
    JSONObject reply = body(hostB.awaitMessage("RCRTC:answerInvite", 5000));
    assertEquals(1, reply.getInt("answerCode"));
    assertEquals("s2", reply.getString("inviteSessionId"));
    assertEquals("ok", new JSONObject(reply.getString("inviteContent")).getString("extra"));
    // Here hostB invited, so the server's entry for ROOM_A is keyed "roomB|roomA", inviter room
    // first.
    assertTrue(ImServer.getInstance().getPkEntries(ROOM_A).containsKey(ROOM_B + "|" + ROOM_A));
  }

  @Test
  public void refusingSendsNoPkAndClosesTheInvitation() throws Exception {
    twoHosts();
    hostBInvites("s7", "", 30);
    // Discards the request event, which the handshake test already checks.
    events.next();
    Result<Void> response = new Result<>();
    room.getLocalUser().responseJoinOtherRoom(ROOM_B, HOST_B, false, true, "", response.plain());
    response.success();
    JSONObject reply = body(hostB.awaitMessage("RCRTC:answerInvite", 5000));
    // A refusal sends answer code 0 with no MultiRoomKey, and the server stores no PK entry for
    // ROOM_A.
    assertEquals(0, reply.getInt("answerCode"));
    assertFalse(new JSONObject(reply.getString("inviteContent")).has("MultiRoomKey"));
    assertTrue(ImServer.getInstance().getPkEntries(ROOM_A).isEmpty());
    // The refused invitation is closed, so answering it again finds nothing.
    assertEquals(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST, answer());
  }

  @Test
  public void cancelledInvitationsAreGoneOnBothSides() throws Exception {
    twoHosts();
    Result<Void> request = new Result<>();
    // hostB must get the cancel with the original inviter and invitee plus the cancel's extra
    // "sorry".
    room.getLocalUser().requestJoinOtherRoom(ROOM_B, HOST_B, false, "", request.plain());
    request.success();
    Result<Void> cancel = new Result<>();
    room.getLocalUser().cancelRequestJoinOtherRoom(ROOM_B, HOST_B, "sorry", cancel.plain());
    cancel.success();
    JSONObject info = new JSONObject(body(hostB.awaitMessage("RCRTC:cancelInvite", 5000))
        .getString("inviteInfo"));
    assertEquals(USER, info.getString("inviterUserId"));
    assertEquals(HOST_B, info.getString("inviteeUserId"));
    assertEquals("sorry", info.getString("extra"));
    // A second cancel fails because the first one removed the invitation.
    assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, cancel());

    hostBInvites("s3", "", 30);
    assertEquals("request:" + ROOM_B + "|" + HOST_B + "|", events.next());
    String cancelInfo = new JSONObject().put("inviterRoomId", ROOM_B).put("inviterUserId", HOST_B)
        .put("inviteeRoomId", ROOM_A).put("inviteeUserId", USER).put("extra", "no").toString();
    // hostB withdraws its own invite s3; userA's listener reports it with hostB's extra "no", and
    // answering afterwards fails.
    hostB.cancelInvite(ROOM_B, USER, ROOM_A, cancelInfo, "s3");
    assertEquals("cancel:" + ROOM_B + "|" + HOST_B + "|no", events.next());
    assertEquals(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST, answer());
  }

  @Test
  public void timedOutInvitationsAreGoneOnBothSides() throws Exception {
    twoHosts();
    Result<Void> request = new Result<>();
    // The engine's own call takes a timeout, here 1 s, unlike the local user's
    // requestJoinOtherRoom.
    engine.requestJoinOtherRoom(ROOM_B, HOST_B, 1, false, "", request.plain());
    request.success();
    // hostB's invite to userA also expires after 1 s.
    hostBInvites("s4", "", 1);
    assertEquals("request:" + ROOM_B + "|" + HOST_B + "|", events.next());
    // Awaited twice, once for each of the two expired invitations.
    assertNotNull(hostB.awaitMessage("RCRTC:inviteTimeout", 5000));
    assertNotNull(hostB.awaitMessage("RCRTC:inviteTimeout", 5000));
    // flush must return true within 5 s before the engine-side checks run.
    assertTrue(ImServer.getInstance().flush(5000));
    assertEquals(RTCErrorCode.CANCELLED_INVITATION_DOES_NOT_EXIST, cancel());
    assertEquals(RTCErrorCode.RESPONDING_INVITATION_DOES_NOT_EXIST, answer());
  }


  @Test
  public void joinSubscribeAndLeaveOtherRoom() throws Exception {
    twoHosts();
    hostB.publish(ROOM_B, "RongCloudRTC", 0, 1);
    // guestC sits in ROOM_B as a guest from roomC; the single remote user counted below is hostB,
    // so such guests are not listed.
    ImPeer.connect("guestC").joinOtherRoom(ROOM_B, 0, "roomC");

    Result<RCRTCOtherRoom> joined = new Result<>();
    // The joined room comes back through the data callback.
    engine.joinOtherRoom(ROOM_B, joined.data());
    RCRTCOtherRoom other = joined.success();
    assertEquals(1, other.getRemoteUsers().size());
    RCRTCRemoteUser remote = other.getRemoteUser(HOST_B);
    // hostB's two published streams are visible before any subscribe.
    assertEquals(2, remote.getStreams().size());
    // The joined room shows among the main room's other rooms, and the server lists USER as a
    // ROOM_B member.
    assertTrue(room.getOtherRoomIds().contains(ROOM_B));
    assertTrue(ImServer.getInstance().getRoomMembers(ROOM_B).contains(USER));
    Result<Void> score = new Result<>();
    // An attribute set through the other room must reach the server's attributes for ROOM_B.
    other.setRoomAttributeValue("pkScore", "3:1", null, score.plain());
    score.success();
    assertEquals("3:1", ImServer.getInstance().getRoomAttributes(ROOM_B).get("pkScore"));

    OtherEvents otherEvents = new OtherEvents();
    // The interface has no listener members; the object handed out is an RCOtherRoomImpl.
    ((RCOtherRoomImpl) other).registerOtherRoomEventsListener(otherEvents);
    // hostD joins after the listener is registered, so its join is the first queued event.
    ImPeer.connect("hostD").joinRoom(ROOM_B);
    assertEquals("joined:" + ROOM_B + "|hostD", otherEvents.next());

    Result<Void> subscribe = new Result<>();
    room.getLocalUser().subscribeStreams(remote.getStreams(), subscribe.plain());
    subscribe.success();
    // Subscribing through the main room's local user brings hostB's video track to the other
    // room's listener.
    assertEquals("video:" + ROOM_B + "|" + HOST_B + "|RongCloudRTC", otherEvents.next());
    for (RCRTCInputStream stream : remote.getStreams()) {
      assertEquals(RCRTCSubscribeState.SUBSCRIBED, ((RCInputStreamImpl) stream).getSubscribeState());
    }

    Result<Void> leave = new Result<>();
    // Leaving with true sends hostB an endInvite naming USER and ROOM_B; USER drops out of the
    // members and the streams go back to INIT.
    engine.leaveOtherRoom(ROOM_B, true, leave.plain());
    leave.success();
    JSONObject end = new JSONObject(body(hostB.awaitMessage("RCRTC:endInvite", 5000))
        .getString("inviteInfo"));
    assertEquals(USER, end.getString("userId"));
    assertEquals(ROOM_B, end.getString("inviterRoomId"));
    assertFalse(ImServer.getInstance().getRoomMembers(ROOM_B).contains(USER));
    assertFalse(room.getOtherRoomIds().contains(ROOM_B));
    for (RCRTCInputStream stream : remote.getStreams()) {
      assertEquals(RCRTCSubscribeState.INIT, ((RCInputStreamImpl) stream).getSubscribeState());
    }
  }

  @Test
  public void leavingWithEndHangsUpThePk() throws Exception {
    twoHosts();
    hostBInvites("s6", "", 30);
    events.next();
    Result<Void> response = new Result<>();
    // Agreeing to s6 creates the PK entry before joinOtherRoom, and the leave below must end it.
    room.getLocalUser().responseJoinOtherRoom(ROOM_B, HOST_B, true, true, "", response.plain());
    response.success();
    Result<RCRTCOtherRoom> joined = new Result<>();
    engine.joinOtherRoom(ROOM_B, joined.data());
    joined.success();
    assertEquals("s6", pkOf(ROOM_B).getInviteSessionId());

    Result<Void> leave = new Result<>();
    // Leaving with true ends the PK: hostB gets endInvite for s6, and the entry goes from the
    // server for both rooms and from the engine.
    engine.leaveOtherRoom(ROOM_B, true, leave.plain());
    leave.success();
    assertEquals("s6",
        body(hostB.awaitMessage("RCRTC:endInvite", 5000)).getString("inviteSessionId"));
    assertTrue(ImServer.getInstance().getPkEntries(ROOM_A).isEmpty());
    assertTrue(ImServer.getInstance().getPkEntries(ROOM_B).isEmpty());
    assertNull(pkOf(ROOM_B));
  }

  @Test
  public void otherHostHangingUpFinishesThePk() throws Exception {
    twoHosts();
    String sessionId = userAInvitesAndHostBAgrees();
    String content = new JSONObject().put("inviteeRoomId", ROOM_B).put("inviterRoomId", ROOM_A)
        .put("userId", HOST_B).toString();
    // hostB hangs up with key "roomA|roomB" from userA's invite; the engine must report finish
    // with hostB and drop its PK entry.
    hostB.hangupInvite(ROOM_B, ROOM_A, sessionId, content, ROOM_A + "|" + ROOM_B);
    assertEquals("finish:" + ROOM_B + "|" + HOST_B, events.next());
    assertNull(pkOf(ROOM_B));
  }

  @Test
  public void guestsFromOtherRoomsOnlyNameTheirRooms() throws Exception {
    // guestC joins ROOM_A before userA does, so roomC is known at join; hostB arrives from ROOM_B
    // later, hence the wait.
    ImPeer.connect("guestC").joinOtherRoom(ROOM_A, 0, "roomC");
    twoHosts();
    hostB.joinOtherRoom(ROOM_A, 0, ROOM_B);
    waitUntil(() -> room.getOtherRoomIds().contains(ROOM_B));
    assertTrue(room.getOtherRoomIds().contains("roomC"));
    // Neither guest counts as a remote user; each only adds its room to getOtherRoomIds.
    assertTrue(room.getRemoteUsers().isEmpty());
  }

  @Test
  public void joinOtherRoomNeedsAMainRoomOfAnotherId() throws Exception {
    Result<RCRTCOtherRoom> early = new Result<>();
    // No twoHosts here: the first call must run with no main room joined.
    engine.joinOtherRoom(ROOM_B, early.data());
    assertEquals(RTCErrorCode.NOT_JOINED_MAIN_ROOM, early.error());

    join(ROOM_A);
    Result<RCRTCOtherRoom> same = new Result<>();
    engine.joinOtherRoom(ROOM_A, same.data());
    assertEquals(RTCErrorCode.OTHER_ROOM_ID_CANNOT_THE_MAIN_ROOM, same.error());
  }
}
