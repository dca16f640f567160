/*
 * Drives the RTC engine against an IM server and a media server, both run in process, to check
 * meeting-room joins, leaves, subscriptions, publishing and tiny-stream switching. Each test joins
 * the local user (USER from EngineTestBase) with join() or engine.joinRoom, and uses ImPeer to act
 * as other users in the same room. Tests read the outcome on both sides: the engine's room
 * objects, and the servers' member lists, user data and subscription tables. Listener events are
 * recorded as strings by Events and polled with waitUntil, because the engine reports them
 * asynchronously. The token validator on MediaServerStandIn is static, so any test that sets it
 * restores it in a finally block.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RCRTCStreamType;
import cn.rongcloud.rtc.base.RCRTCSubscribeState;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.stream.RCInputStreamImpl;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.PeerConnectionFactory;
import cn.rongcloud.rtc.core.VideoFrame;
import cn.rongcloud.rtc.core.VideoSource;
import cn.rongcloud.rtc.core.VideoTrack;
import cn.rongcloud.rtc.proxy.message.ModifyResourceMessage;
import cn.rongcloud.rtc.signal.SignalManager;
import cn.rongcloud.rtc.stubs.mediaserver.MediaServerStandIn;
import cn.rongcloud.rtc.webrtc.IStreamResource;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** Join, leave, remote users, subscribe and render, publish, tiny stream. */
public class MeetingRoomJobsTest extends EngineTestBase {

  private static final String ROOM = "room1";
  /**
   * Tag of the peer's camera and microphone streams; tests look streams up with getStream(TAG,
   * type) and build msids as userId + "_" + TAG.
   */
  private static final String TAG = "RongCloudRTC";

  /** Joins ROOM as userB and publishes its audio and video through the media server. */
  private ImPeer peerPublishing() {
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom(ROOM);
    // The trailing ints are media types: 0 is audio and 1 is video, as roomListenerFollowsAPeer
    // shows. userB therefore holds two streams under TAG.
    b.publish(ROOM, TAG, 0, 1);
    return b;
  }

  /** Runs a call that answers an IRCRTCResultCallback and waits for its success. */
  private static void call(Consumer<Result<Void>> action) throws Exception {
    // The action must pass r.plain() to the engine call as its callback. success() is read once
    // the action returns, so the next step runs only after the call has succeeded.
    Result<Void> r = new Result<>();
    action.accept(r);
    r.success();
  }

  /** Records the listener's events as "name:userId[:tag/type/flag]". */
  private static class Events extends IRCRTCRoomEventsListener {
    /**
     * Listener callbacks add entries while await reads the list from the test thread, so a
     * copy-on-write list is used.
     */
    final List<String> list = new CopyOnWriteArrayList<>();

    @Override public void onUserJoined(RCRTCRemoteUser user) { list.add("joined:" + user.getUserId()); }
    @Override public void onUserLeft(RCRTCRemoteUser user) { list.add("left:" + user.getUserId()); }
    @Override public void onUserOffline(RCRTCRemoteUser user) { list.add("offline:" + user.getUserId()); }
    @Override public void onVideoTrackAdd(String userId, String tag) { list.add("track:" + userId + ":" + tag); }
    @Override public void onFirstRemoteVideoFrame(String userId, String tag) { list.add("frame:" + userId + ":" + tag); }
    @Override public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
      list.add("publish:" + user.getUserId() + ":" + streams.size());
    }
    @Override public void onRemoteUserUnpublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
      list.add("unpublish:" + user.getUserId() + ":" + streams.size());
    }
    @Override public void onRemoteUserMuteAudio(RCRTCRemoteUser user, RCRTCInputStream stream, boolean mute) {
      list.add("muteAudio:" + user.getUserId() + ":" + mute);
    }
    /**
     * The flag here is "enable", not "mute": "muteVideo:userB:false" means video was turned off.
     * For audio, "muteAudio:userB:true" means muted.
     */
    @Override public void onRemoteUserMuteVideo(RCRTCRemoteUser user, RCRTCInputStream stream, boolean enable) {
      list.add("muteVideo:" + user.getUserId() + ":" + enable);
    }
    /**
     * These callbacks record nothing, so no test can wait on them.
     */
    @Override public void onLeaveRoom(int reason) {}
    @Override public void onPublishLiveStreams(List<RCRTCInputStream> streams) {}
    @Override public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {}

    /**
     * Entries are never removed, so an event that was already recorded satisfies a later await at
     * once. Matching is by exact string.
     */
    void await(final String event) throws Exception {
      waitUntil(() -> list.contains(event));
    }
  }

  @Test
  public void joinShowsUsersAlreadyInTheRoom() throws Exception {
    // The peer publishes before the local join, so the join's first snapshot must already hold
    // userB and both of its streams.
    peerPublishing();
    RCRTCRoom room = join(ROOM);
    assertEquals(ROOM, room.getRoomId());
    assertEquals(ImServer.getInstance().getSessionId(ROOM), room.getSessionId());
    assertEquals(USER, room.getLocalUser().getUserId());
    assertEquals(1, room.getRemoteUsers().size());
    assertEquals(2, room.getRemoteUser("userB").getStreams().size());
    assertSame(room, engine.getRoom());
    assertTrue(ImServer.getInstance().getRoomMembers(ROOM).contains(USER));
  }

  @Test
  public void leaveExitsImAndMediaServerAndAllowsANewJoin() throws Exception {
    RCRTCRoom room = join(ROOM);
    call(r -> room.getLocalUser().publishDefaultStreams(r.plain()));
    // The media server's URI list for USER contains the user id once the default streams are
    // published.
    assertTrue(media.getUserUris(ROOM, USER).contains(USER));
    call(r -> engine.leaveRoom(r.plain()));
    assertFalse(ImServer.getInstance().getRoomMembers(ROOM).contains(USER));
    // The media server drops the user after the leave callback has fired, so this polls until the
    // list reads as an empty JSON array.
    waitUntil(() -> "[]".equals(media.getUserUris(ROOM, USER)));
    assertNull(engine.getRoom());
    // A fresh join succeeding shows that the leave freed the engine for a new room.
    assertEquals("room2", join("room2").getRoomId());
  }

  @Test
  public void roomListenerFollowsAPeer() throws Exception {
    Result<RCRTCRoom> joined = new Result<>();
    // Joins with an explicit MEETING config rather than through join(), so the listener can be
    // registered before any peer arrives.
    engine.joinRoom(ROOM, RCRTCRoomConfig.Builder.create().setRoomType(RCRTCRoomType.MEETING).build(),
        joined.data());
    RCRTCRoom room = joined.success();
    Events events = new Events();
    room.registerRoomListener(events);
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom(ROOM);
    events.await("joined:userB");
    String uris = b.publish(ROOM, TAG, 0, 1);
    events.await("publish:userB:2");
    assertEquals(2, room.getRemoteUser("userB").getStreams().size());
    // Rewrites the state of the first video resource from 1 to 0. The [^}]* part keeps the match
    // inside one resource object, and $1 restores the prefix. For example,
    // "mediaType":1,"uri":"u","state":1 becomes "mediaType":1,"uri":"u","state":0.
    b.setResources(ROOM, uris.replaceFirst("(\"mediaType\":1[^}]*\"state\":)1", "$10"));
    events.await("muteVideo:userB:false");
    String audioUri = ((IStreamResource) room.getRemoteUser("userB").getStream(TAG, RCRTCMediaType.AUDIO)).getUri();
    // Audio is muted by a raw ModifyResourceMessage whose single entry has mediaType 0 and state
    // 0, keyed by the msid userB_TAG and the stream's current URI.
    b.sendMessage(ROOM, new ModifyResourceMessage(("{\"uris\":[{\"msid\":\"userB_" + TAG + "\",\"tag\":\"" + TAG
        + "\",\"mediaType\":0,\"uri\":\"" + audioUri + "\",\"state\":0}]}").getBytes(StandardCharsets.UTF_8)));
    events.await("muteAudio:userB:true");
    b.unpublish(ROOM, TAG);
    events.await("unpublish:userB:2");
    // After an unpublish the remote user stays in the room with an empty stream list.
    assertTrue(room.getRemoteUser("userB").getStreams().isEmpty());
    b.leaveRoom(ROOM);
    events.await("left:userB");
    assertNull(room.getRemoteUser("userB"));
    ImPeer c = ImPeer.connect("userC");
    c.joinRoom(ROOM);
    events.await("joined:userC");
    c.goOffline();
    events.await("offline:userC");
    assertTrue(room.getRemoteUsers().isEmpty());
  }

  @Test
  public void subscribeRendersAndUnsubscribe() throws Exception {
    peerPublishing();
    RCRTCRoom room = join(ROOM);
    Events events = new Events();
    room.registerRoomListener(events);
    RCRTCRemoteUser b = room.getRemoteUser("userB");
    RCRTCVideoInputStream video = (RCRTCVideoInputStream) b.getStream(TAG, RCRTCMediaType.VIDEO);
    RCRTCVideoView view = new RCRTCVideoView(context);
    // The view is attached before subscribing, so the first frame has somewhere to render.
    video.setVideoView(view);
    call(r -> room.getLocalUser().subscribeStreams(b.getStreams(), r.plain()));
    assertEquals(RCRTCSubscribeState.SUBSCRIBED, ((RCInputStreamImpl) video).getSubscribeState());
    // The media server holds one subscription for each of the peer's two streams.
    assertEquals(2, media.getSubscriptions(ROOM, USER).size());
    events.await("track:userB:" + TAG);
    // the media engine hands the first decoded frame to the remote track
    PeerConnectionFactory factory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    VideoSource source = factory.createVideoSource(false);
    ((VideoTrack) video.getTrack()).setVideoSource(source);
    // Runs the work posted to the main looper by setVideoSource, so the source is wired up before
    // a frame arrives.
    ShadowLooper.idleMainLooper();
    source.getCapturerObserver().onFrameCaptured(
        new VideoFrame(new NV21Buffer(new byte[320 * 240 * 3 / 2], 320, 240, null), 0, 0));
    events.await("frame:userB:" + TAG);
    factory.dispose();
    call(r -> room.getLocalUser().unsubscribeStreams(b.getStreams(), r.plain()));
    // Unsubscribing returns the stream to INIT, not to a separate unsubscribed state.
    assertEquals(RCRTCSubscribeState.INIT, ((RCInputStreamImpl) video).getSubscribeState());
    assertTrue(media.getSubscriptions(ROOM, USER).isEmpty());
  }

  @Test
  public void publishAnnouncesResourcesToThePeer() throws Exception {
    RCRTCRoom room = join(ROOM);
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom(ROOM);
    call(r -> room.getLocalUser().publishDefaultStreams(r.plain()));
    // Waits up to 5000 ms for the peer to receive the total-content message that announces the new
    // resources.
    assertNotNull(b.awaitMessage(ImServer.OBJ_TOTAL_CONTENT, 5000));
    // the URIs come from the media server's publishList and are announced through the IM server
    String uris = ImServer.getInstance().getUserData(ROOM, USER).get("uris");
    String videoUri = ((IStreamResource) engine.getDefaultVideoStream()).getUri();
    assertTrue(videoUri, media.getUserUris(ROOM, USER).contains("\"uri\":\"" + videoUri + "\""));
    // The URIs stored on the IM server may escape "/" as "\/", so slashes are unescaped before the
    // engine's video URI is searched for.
    assertTrue(uris, uris.replace("\\/", "/").contains(videoUri));
    assertEquals(2, room.getLocalUser().getStreams().size());
    call(r -> room.getLocalUser().unpublishDefaultStreams(r.plain()));
    // After unpublishing, no resource with the msid USER_TAG remains in the announced URIs.
    assertFalse(ImServer.getInstance().getUserData(ROOM, USER).get("uris").contains(USER + "_" + TAG));
  }

  @Test
  public void tinyStreamPublishedAndSwitched() throws Exception {
    peerPublishing();
    RCRTCRoom room = join(ROOM);
    call(r -> room.getLocalUser().publishDefaultStreams(r.plain()));
    // the server takes the small stream as the camera's second simulcast layer
    assertTrue(media.getUserUris(ROOM, USER).contains("\"features\":\"simulcast\""));
    RCRTCRemoteUser b = room.getRemoteUser("userB");
    RCRTCVideoInputStream video = (RCRTCVideoInputStream) b.getStream(TAG, RCRTCMediaType.VIDEO);
    String uri = ((IStreamResource) video).getUri();
    call(r -> room.getLocalUser().subscribeStreams(b.getStreams(), r.plain()));
    // Subscribing picks the tiny stream by default. The media server's subscription table then
    // maps the video URI to 2 for tiny and to 1 for normal, as the asserts below pair them.
    assertEquals(RCRTCStreamType.TINY, video.getStreamType());
    assertEquals(Integer.valueOf(2), media.getSubscriptions(ROOM, USER).get(uri));
    // Switching is called on the remote user and acts on that user's video stream.
    call(r -> b.switchToNormalStream(r.plain()));
    assertEquals(RCRTCStreamType.NORMAL, video.getStreamType());
    assertEquals(Integer.valueOf(1), media.getSubscriptions(ROOM, USER).get(uri));
    call(r -> b.switchToTinyStream(r.plain()));
    assertEquals(RCRTCStreamType.TINY, video.getStreamType());
    assertEquals(Integer.valueOf(2), media.getSubscriptions(ROOM, USER).get(uri));
  }

  // A user without a camera stream has nothing to switch, and the queue goes on
  @Test
  public void switchOfAUserWithoutVideoFails() throws Exception {
    ImPeer p = ImPeer.connect("userB");
    p.joinRoom(ROOM);
    // Only media type 0 (audio) is published, so userB has no video to switch.
    p.publish(ROOM, TAG, 0);
    RCRTCRoom room = join(ROOM);
    RCRTCRemoteUser b = room.getRemoteUser("userB");
    call(r -> room.getLocalUser().subscribeStreams(b.getStreams(), r.plain()));
    Result<Void> r = new Result<>();
    b.switchToTinyStream(r.plain());
    assertEquals(RTCErrorCode.RongRTCCodeParameterError, r.error());
    call(r2 -> room.getLocalUser().unsubscribeStreams(b.getStreams(), r2.plain()));
  }

  // ---- rules and error paths

  @Test
  public void joinRefusesBadRoomIdsAndIdsOfWrongLength() throws Exception {
    // Rejected ids: one with '#', the empty string, and one of 65 characters ("r" plus 64 x's),
    // one over the limit.
    for (String id : new String[] {"room#1", "", "r" + "x".repeat(64)}) {
      Result<RCRTCRoom> r = new Result<>();
      engine.joinRoom(id, r.data());
      // The id is the assertion message, so a failure names the id that passed.
      assertEquals(id, RTCErrorCode.RongRTCCodeParameterError, r.error());
    }
    // 64 characters of every allowed kind pass
    assertNotNull(join("Az09+=-_" + "x".repeat(56)));
  }

  @Test
  public void joinFailsWhileImIsNotConnected() throws Exception {
    RongCoreClient.getInstance().disconnect();
    // Waits until the signal layer has seen the disconnect, so the join meets the not-connected
    // state rather than racing it.
    waitUntil(() -> !SignalManager.getInstance().imSignalIsConnected());
    Result<RCRTCRoom> r = new Result<>();
    engine.joinRoom(ROOM, r.data());
    assertEquals(RTCErrorCode.RongRTCCodeSignalServerNotConnect, r.error());
    assertFalse(ImServer.getInstance().getRoomMembers(ROOM).contains(USER));
  }

  @Test
  public void secondJoinFailsWhetherTheFirstIsUnderWayOrDone() throws Exception {
    Result<RCRTCRoom> first = new Result<>();
    Result<RCRTCRoom> during = new Result<>();
    engine.joinRoom(ROOM, first.data());
    // Issued before the first join's callback, so this second call lands while that join is still
    // under way.
    engine.joinRoom("room2", during.data());
    RCRTCRoom room = first.success();
    assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, during.error());
    Result<RCRTCRoom> after = new Result<>();
    // Uses the room-type overload to show the repeat check also holds once the first join is done.
    engine.joinRoom(ROOM, RCRTCRoomType.MEETING, after.data());
    assertEquals(RTCErrorCode.RongRTCCodeJoinRepeatedRoom, after.error());
    assertSame(room, engine.getRoom());
  }

  @Test
  public void subscribingAStreamOfAUserWhoLeftFails() throws Exception {
    ImPeer b = peerPublishing();
    RCRTCRoom room = join(ROOM);
    Events events = new Events();
    room.registerRoomListener(events);
    // The list is captured before userB leaves, so the subscribe targets stream objects the room
    // no longer holds.
    List<RCRTCInputStream> streams = room.getRemoteUser("userB").getStreams();
    b.leaveRoom(ROOM);
    events.await("left:userB");
    Result<Void> r = new Result<>();
    room.getLocalUser().subscribeStreams(streams, r.plain());
    assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, r.error());
  }

  @Test
  public void peersUnpublishAndLeaveDropTheSubscriptions() throws Exception {
    ImPeer b = peerPublishing();
    // Adds a video-only "screen" stream, giving userB 3 streams in all.
    b.publish(ROOM, "screen", 1);
    RCRTCRoom room = join(ROOM);
    Events events = new Events();
    room.registerRoomListener(events);
    call(r -> room.getLocalUser().subscribeStreams(room.getRemoteUser("userB").getStreams(), r.plain()));
    assertEquals(3, media.getSubscriptions(ROOM, USER).size());
    b.unpublish(ROOM, "screen");
    events.await("unpublish:userB:1");
    // The media side drops the screen subscription after the unpublish event, so this polls for
    // the count to fall from 3 to 2.
    waitUntil(() -> media.getSubscriptions(ROOM, USER).size() == 2);
    b.leaveRoom(ROOM);
    events.await("left:userB");
    waitUntil(() -> media.getSubscriptions(ROOM, USER).isEmpty());
  }

  @Test
  public void publishStopsAtTheNavigationsStreamLimit() throws Exception {
    RCRTCRoom room = join(ROOM);
    int limit = SignalManager.getInstance().getMaxStreamCount();
    List<RCRTCOutputStream> streams = new ArrayList<>();
    // the check runs before each stream and lets the count reach limit + 1
    for (int i = 0; i < limit + 2; i++) {
      streams.add(engine.createVideoStream("s" + i, RCRTCVideoStreamConfig.Builder.create().build()));
    }
    Result<Void> r = new Result<>();
    room.getLocalUser().publishStreams(streams, r.plain());
    assertEquals(RTCErrorCode.RongRTCCodePublishStreamsHasReachedMaxCount, r.error());
  }

  @Test
  public void publishRefreshesARefusedTokenOnce() throws Exception {
    RCRTCRoom room = join(ROOM);
    // the join's token is refused; the publish goes through with a fresh one
    Set<String> refused = ConcurrentHashMap.newKeySet();
    // Trace: the first token checked while the set is empty is added, and add returns true, so it
    // is refused. From then on only tokens in the set are refused, so the refreshed token passes.
    // After clear(), the next token checked becomes the refused one, which forces one more
    // refresh.
    MediaServerStandIn.setTokenValidator(
        (token, roomId, userId) -> refused.isEmpty() ? !refused.add(token) : !refused.contains(token));
    try {
      call(r -> room.getLocalUser().publishStream(engine.getDefaultAudioStream(), r.plain()));
      // a later refusal, after that success, gets a refresh of its own
      refused.clear();
      call(r -> room.getLocalUser().publishStream(engine.getDefaultVideoStream(), r.plain()));
      // refused again after the refresh: the request fails
      MediaServerStandIn.setTokenValidator((token, roomId, userId) -> false);
      Result<Void> r = new Result<>();
      room.getLocalUser().unpublishStream(engine.getDefaultVideoStream(), r.plain());
      assertEquals(RTCErrorCode.RongRTCCodeTokenInvalid, r.error());
    } finally {
      // The validator is static and would carry over into later tests.
      MediaServerStandIn.setTokenValidator(null);
    }
  }

  @Test
  public void failedSwitchKeepsTheStreamType() throws Exception {
    peerPublishing();
    RCRTCRoom room = join(ROOM);
    RCRTCRemoteUser b = room.getRemoteUser("userB");
    call(r -> room.getLocalUser().subscribeStreams(b.getStreams(), r.plain()));
    // With every token refused, the switch request cannot succeed.
    MediaServerStandIn.setTokenValidator((token, roomId, userId) -> false);
    try {
      Result<Void> r = new Result<>();
      b.switchToNormalStream(r.plain());
      // Only failure matters here. The stream type checked below must stay TINY, the value
      // subscribing set.
      r.error();
    } finally {
      MediaServerStandIn.setTokenValidator(null);
    }
    assertEquals(RCRTCStreamType.TINY,
        ((RCRTCVideoInputStream) b.getStream(TAG, RCRTCMediaType.VIDEO)).getStreamType());
  }
}
