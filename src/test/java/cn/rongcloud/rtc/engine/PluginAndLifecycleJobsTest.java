package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCOtherRoom;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.center.config.RCRTCConfigImpl;
import cn.rongcloud.rtc.center.config.RCServerConfig;
import cn.rongcloud.rtc.core.rongRTC.DevicesUtils;
import cn.rongcloud.rtc.proxy.message.TotalContentResources;
import cn.rongcloud.rtc.RongRTCMessageRouter;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.signal.IMSignalWrapper;
import cn.rongcloud.rtc.signal.MediaSignalWrapper;
import cn.rongcloud.rtc.utils.RongRTCSessionManager;
import io.rong.imlib.IMLibRTCClient;
import io.rong.imlib.IRongCoreListener.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.ModuleManager;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.HardwareResource;
import io.rong.imlib.model.Message;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import io.rong.imlib.stub.UnknownContent;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Plug-in bootstrap, IM feed, routing, init/unInit, engine events, recovery. */
public class PluginAndLifecycleJobsTest extends EngineTestBase {

  /**
   * Listener callbacks add to this queue on the callback thread and the test thread takes from it,
   * so a blocking queue keeps the order in which events were reported.
   */
  private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

  @After
  public void forgetEngineListener() {
    // Unregister so a listener from this test hears nothing from the tests after it.
    engine.unregisterEventListener();
    // the saved server config outlives the test: back to the defaults for the tests after it
    RCServerConfig.saveConfig(RongRTCSessionManager.getInstance(),
        "{\"audioSampleRate\":48000,\"audioBitRate\":32}");
  }

  /**
   * Takes the next event in report order and fails the test if none arrives within 10 s.
   */
  private String next() throws InterruptedException {
    String event = events.poll(10, TimeUnit.SECONDS);
    assertNotNull("no event in 10 s", event);
    return event;
  }

  private void listenEngine() {
    engine.registerEventListener(new IRCRTCEngineEventListener() {
      @Override
      public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
        events.add("kicked " + roomId + " " + reason);
      }

      @Override
      public void onError(RTCErrorCode code) {
        events.add("error " + code.name());
      }
    });
  }

  private void listenRoom(RCRTCRoom room) {
    room.registerRoomListener(new IRCRTCRoomEventsListener() {
      @Override
      public void onUserJoined(RCRTCRemoteUser user) {
        events.add("joined " + user.getUserId());
      }

      @Override
      public void onUserLeft(RCRTCRemoteUser user) {
        events.add("left " + user.getUserId());
      }

      @Override
      public void onUserOffline(RCRTCRemoteUser user) {
        events.add("offline " + user.getUserId());
      }

      @Override
      public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> s) {
        events.add("published " + user.getUserId() + " " + s.size());
      }

      @Override
      public void onRemoteUserUnpublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> s) {
        events.add("unpublished " + user.getUserId());
      }

      @Override
      public void onRemoteUserMuteAudio(RCRTCRemoteUser u, RCRTCInputStream s, boolean mute) {
      }

      @Override
      public void onRemoteUserMuteVideo(RCRTCRemoteUser u, RCRTCInputStream s, boolean enable) {
      }

      @Override
      public void onLeaveRoom(int reason) {
      }

      @Override
      public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
      }

      @Override
      public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
      }

      @Override
      public void onReceiveMessage(Message message) {
        events.add("message " + message.getObjectName());
      }
    });
  }

  // ---------------------------------------------------------------------------------------------
  // one test a job
  // ---------------------------------------------------------------------------------------------

  /** The loaded plug-in registered the RTC types and answers for the default devices. */
  @Test
  public void pluginRegistersTypesAndAnswersHardware() throws Exception {
    final BlockingQueue<Message> seen = new LinkedBlockingQueue<>();
    ModuleManager.MessageRouter spy = new ModuleManager.MessageRouter() {
      @Override
      public boolean onReceived(Message message, int offset, boolean hasPackage, int reason) {
        seen.add(message);
        // Returning false leaves the message unclaimed, so it still goes on to the plug-in's
        // router.
        return false;
      }
    };
    ModuleManager.addMessageRouter(spy);
    try {
      join("job1");
      ImPeer b = ImPeer.connect("userB");
      b.joinRoom("job1");
      b.publish("job1", "RongCloudRTC", 0);
      Message m;
      // Other messages can arrive first, for example the join, so skip ahead to the resources
      // message.
      do {
        m = seen.poll(10, TimeUnit.SECONDS);
        assertNotNull(m);
      } while (!"RCRTC:TotalContentResources".equals(m.getObjectName()));
      assertTrue(m.getContent() instanceof TotalContentResources);
    } finally {
      // Remove the spy even when an assertion fails, so it does not see later tests' messages.
      ModuleManager.removeMessageRouter(spy);
    }

    ImServer im = ImServer.getInstance();
    // No camera or microphone has been claimed yet, so both requests answer false.
    assertFalse(im.requestHardwareResource(HardwareResource.ResourceType.VIDEO));
    assertFalse(im.requestHardwareResource(HardwareResource.ResourceType.AUDIO));
    Result<Boolean> start = new Result<>();
    engine.getDefaultVideoStream().startCamera(start.data());
    start.success();
    // Starting the camera claims video only; audio stays false until the default streams are
    // published.
    assertTrue(im.requestHardwareResource(HardwareResource.ResourceType.VIDEO));
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    assertTrue(im.requestHardwareResource(HardwareResource.ResourceType.AUDIO));
  }

  /**
   * Init first, IM login later (the other order than the set-up): the engine leaves UnInit
   * on the login, the server config is saved; a sign-out in a room gives onKicked(IM_LOGOUT) and
   * releases the room.
   */
  @Test
  public void loginAfterInitSavesServerConfigAndSignOutKicks() throws Exception {
    // Log out after unInit so the next init finds no IM login and stays in UnInit.
    engine.unInit();
    waitState(engine.mUnInitState);
    RongCoreClient.getInstance().logout();
    engine.init(context, null);
    assertEquals(engine.mUnInitState, engine.getCurrentState());
    assertNull(engine.getDefaultAudioStream());

    // Set before connect, so the login delivers this config: 16000 Hz and 40.
    ImServer.getInstance().setRTCConfig("{\"audioSampleRate\":16000,\"audioBitRate\":40}");
    RongCoreClient.connect(ImServer.getInstance().issueToken(USER), null);
    waitState(engine.mIdleState);
    assertNotNull(engine.getDefaultAudioStream());
    assertEquals(16000, RCServerConfig.getAudioSampleRate());
    assertEquals(40, RCServerConfig.getAudioBitRate());

    listenEngine();
    join("job2");
    RongCoreClient.getInstance().logout();
    assertEquals("kicked job2 IM_LOGOUT", next());
    // The kick event comes before the room is released, so wait for the release.
    waitUntil(() -> engine.getRoom() == null);
    // another user logs in after that sign-out: the next join is that user's
    RongCoreClient.connect(ImServer.getInstance().issueToken("userX"), null);
    // The join must use the newly logged-in user, not the one signed out.
    assertEquals("userX", join("job2b").getLocalUser().getUserId());
  }

  /** A message in the RTC room reaches the room listener through the plug-in's router. */
  @Test
  public void roomMessageReachesRoomListener() throws Exception {
    listenRoom(join("job3"));
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("job3");
    assertEquals("joined userB", next());
    b.sendMessage("job3", new UnknownContent("App:Hello", "hi".getBytes("UTF-8")));
    assertEquals("message App:Hello", next());
  }

  /** Init with a built config: defaults exist and the engine runs with this config. */
  @Test
  public void initWithBuiltConfig() throws Exception {
    engine.unInit();
    waitState(engine.mUnInitState);
    RCRTCConfig config = RCRTCConfig.Builder.create()
        .setAudioBitrate(48)
        .setAudioSampleRate(16000)
        .enableStereo(true)
        .build();
    engine.init(context, config);
    waitState(engine.mIdleState);

    assertNotNull(engine.getDefaultAudioStream());
    assertNotNull(engine.getDefaultVideoStream());
    assertNotNull(engine.getEglBaseContext());
    assertNotNull(engine.getAudioEffectManager());
    // The builder's sample rate and stereo setting reach the device layer.
    assertEquals(16000, DevicesUtils.getAudioSampleRate());
    assertTrue(DevicesUtils.getAudioStereo());

    join("job4");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    String answer = remoteDescription().description;
    // A builder bitrate of 48 appears in the answer as maxaveragebitrate=48000, that is 48 × 1000.
    assertTrue(answer, answer.contains("maxaveragebitrate=48000; stereo=1"));
  }

  /** The saved server config fills what the builder left unset; a builder value wins. */
  @Test
  public void serverConfigFillsWhatTheBuilderLeftUnset() throws Exception {
    engine.unInit();
    waitState(engine.mUnInitState);
    RongCoreClient.getInstance().logout();
    ImServer.getInstance().setRTCConfig("{\"audioSampleRate\":16000,\"audioBitRate\":40}");
    RongCoreClient.connect(ImServer.getInstance().issueToken(USER), null);
    // Only the sample rate is set here; the bitrate is left to the saved server config.
    engine.init(context, RCRTCConfig.Builder.create().setAudioSampleRate(48000).build());
    waitState(engine.mIdleState);
    // The builder's 48000 wins over the server's 16000.
    assertEquals(48000, DevicesUtils.getAudioSampleRate());

    join("job2s");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    String answer = remoteDescription().description;
    // The server's bitrate of 40 fills the unset value and appears as maxaveragebitrate=40000.
    assertTrue(answer, answer.contains("maxaveragebitrate=40000"));
  }

  /**
   * UnInit in a room leaves the room and frees the engine; a later init works again, also
   * for a user who logged in after the IM signed the one before out in a room.
   */
  @Test
  public void unInitInRoomReleasesAndInitWorksAgain() throws Exception {
    // This sign-out in a room comes first, so the later init is tested after a kick.
    join("job5x");
    RongCoreClient.getInstance().logout();
    waitUntil(() -> engine.getRoom() == null);
    RongCoreClient.connect(ImServer.getInstance().issueToken("userY"), null);
    join("job5");
    assertTrue(ImServer.getInstance().getRoomMembers("job5").contains("userY"));
    engine.unInit();
    waitState(engine.mUnInitState);
    assertNull(engine.getRoom());
    // Leaving on unInit also removes the user from the server's member list, not only from the
    // engine.
    assertFalse(ImServer.getInstance().getRoomMembers("job5").contains("userY"));
    assertNull(engine.getDefaultAudioStream());
    assertNull(engine.getDefaultVideoStream());
    assertNull(engine.mRTCCore);

    engine.init(context, null);
    waitState(engine.mIdleState);
    assertEquals("userY", join("job5").getLocalUser().getUserId());
  }

  /** A server kick gives onKicked(SERVER) and releases the room. */
  @Test
  public void serverKick() throws Exception {
    listenEngine();
    join("job6");
    assertTrue(ImServer.getInstance().kick("job6", USER));
    assertEquals("kicked job6 SERVER", next());
    waitUntil(() -> engine.getRoom() == null);
  }

  /**
   * The server lost the user; the next heartbeat answers 40003, the engine re-joins and
   * reports who left and what was published meanwhile, then announces its own resources again.
   */
  @Test
  public void heartbeatFailureRejoinsAndReportsDifferences() throws Exception {
    ImPeer d = ImPeer.connect("userD");
    d.joinRoom("job7");
    d.publish("job7", "RongCloudRTC", 0, 1);
    d.publish("job7", "screen", 1);
    RCRTCRoom room = join("job7");
    listenRoom(room);
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("job7");
    assertEquals("joined userB", next());

    // The server drops the user without the engine being told, and the room then changes behind
    // its back.
    ImServer.getInstance().exit(USER, "job7", ImServer.STATE_OFFLINE);
    b.leaveRoom("job7");
    ImPeer c = ImPeer.connect("userC");
    c.joinRoom("job7");
    c.publish("job7", "RongCloudRTC", 0, 1);
    d.unpublish("job7", "screen");

    IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"job7"});
    // The differences are reported in this order: unpublishes, then leaves, then new publishes.
    assertEquals("unpublished userD", next());
    assertEquals("left userB", next());
    assertEquals("published userC 2", next());
    // Only the screen stream was unpublished, so userD keeps its two RongCloudRTC streams.
    assertEquals(2, room.getRemoteUser("userD").getStreams().size());
    assertTrue(ImServer.getInstance().getRoomMembers("job7").contains(USER));
    // After re-joining, the engine announces its own resources again to the others in the room.
    assertNotNull(c.awaitMessage("RCRTC:TotalContentResources", 10000));
  }

  /**
   * An ICE failure reported by the media engine re-exchanges with an ICE restart (the
   * server answers with a new ICE ufrag).
   */
  @Test
  public void iceFailureRestartsIce() throws Exception {
    join("job7ice");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    // The ufrag of the answer is compared before and after; a changed ufrag shows an ICE restart
    // happened.
    final String before = remoteUfrag();
    assertNotNull(before);

    failIce();
    waitUntil(() -> !before.equals(remoteUfrag()));
  }

  // ---------------------------------------------------------------------------------------------
  // rules and error paths
  // ---------------------------------------------------------------------------------------------

  /** Only RTC-room messages are the router's; others are left to the IM client. */
  @Test
  public void routerTakesOnlyRtcRoomMessages() throws Exception {
    listenRoom(join("route"));
    RongRTCMessageRouter router = new RongRTCMessageRouter();
    // A PRIVATE conversation is not the router's, so false leaves the message to the IM client.
    assertFalse(router.onReceived(new Message(Conversation.ConversationType.PRIVATE, "route",
        "userB", "App:Private", new UnknownContent("App:Private", new byte[0]), "1"), 0, false, 0));
    // An RTC_ROOM message is claimed and handed on to the room listener.
    assertTrue(router.onReceived(new Message(Conversation.ConversationType.RTC_ROOM, "route",
        "userB", "App:Room", new UnknownContent("App:Room", new byte[0]), "2"), 0, false, 0));
    assertEquals("message App:Room", next());
  }

  /**
   * The navigation is read on the first CONNECTED only: not before, and a later CONNECTED keeps
   * what was read.
   */
  @Test
  public void navigationReadOnFirstConnected() {
    MediaSignalWrapper signal = new MediaSignalWrapper(new IMSignalWrapper(), null);
    ImServer.getInstance().setMaxStreamCount(7);
    signal.onIMConnectChanged(ConnectionStatus.UNCONNECTED);
    // Before the first CONNECTED the default of 30 holds, even though the server has 7.
    assertEquals(30, signal.getMaxStreamCount());
    signal.onIMConnectChanged(ConnectionStatus.CONNECTED);
    assertEquals(7, signal.getMaxStreamCount());
    ImServer.getInstance().setMaxStreamCount(9);
    // A later CONNECTED does not read again, so the server's 9 is ignored.
    signal.onIMConnectChanged(ConnectionStatus.CONNECTED);
    assertEquals(7, signal.getMaxStreamCount());
  }

  /** A login on another device while in a room: onKicked(OTHER_CLIENT_LOGIN), room released. */
  @Test
  public void loginElsewhereInRoomKicks() throws Exception {
    listenEngine();
    join("elsewhere");
    ImServer.getInstance().kickHostByOtherClient();
    assertEquals("kicked elsewhere OTHER_CLIENT_LOGIN", next());
    waitUntil(() -> engine.getRoom() == null);
  }

  /** A second init is ignored: the engine keeps its config and default streams. */
  @Test
  public void secondInitIsIgnored() throws Exception {
    RCRTCConfigImpl first = engine.getRTCConfig();
    Object mic = engine.getDefaultAudioStream();
    engine.init(context, RCRTCConfig.Builder.create().setAudioBitrate(64).build());
    // Let any work the second init queued finish before checking that nothing changed.
    drain();
    assertEquals(engine.mIdleState, engine.getCurrentState());
    // The config and stream are compared by identity, so a replaced but equal object would fail.
    assertTrue(first == engine.getRTCConfig());
    assertTrue(mic == engine.getDefaultAudioStream());
  }

  /** Without auto-reconnect, the fourth failed heartbeat (not the third) ends the session. */
  @Test
  public void fourHeartbeatFailuresWithoutAutoReconnectKick() throws Exception {
    engine.unInit();
    waitState(engine.mUnInitState);
    engine.init(context, RCRTCConfig.Builder.create().enableAutoReconnect(false).build());
    waitState(engine.mIdleState);
    listenEngine();
    join("noauto");
    ImServer.getInstance().exit(USER, "noauto", ImServer.STATE_OFFLINE);

    // Three failures are tolerated, so no event follows and the room stays.
    for (int i = 0; i < 3; i++) {
      IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"noauto"});
    }
    drain();
    assertTrue(events.isEmpty());
    assertNotNull(engine.getRoom());

    // The fourth failure ends the session.
    IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"noauto"});
    assertEquals("kicked noauto IM_DISCONNECTED", next());
    waitUntil(() -> engine.getRoom() == null);
  }

  /**
   * A joined other room that fails four heartbeats is dropped, reported as onKicked with the main
   * room id and IM_DISCONNECTED; the main room stays.
   */
  @Test
  public void otherRoomDroppedAfterFourHeartbeatFailures() throws Exception {
    listenEngine();
    join("mainroom");
    ImPeer.connect("userB").joinRoom("otherroom");
    Result<RCRTCOtherRoom> other = new Result<>();
    engine.joinOtherRoom("otherroom", other.data());
    other.success();
    ImServer.getInstance().exit(USER, "otherroom", ImServer.STATE_OFFLINE);

    for (int i = 0; i < 4; i++) {
      IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"otherroom"});
    }
    // The kick names the main room, not the other room that failed.
    assertEquals("kicked mainroom IM_DISCONNECTED", next());
    waitUntil(() -> !engine.getRoom().getOtherRoomIds().contains("otherroom"));
    // Only the other room is dropped; the main room stays joined.
    assertEquals("mainroom", engine.getRoom().getRoomId());
  }

  /**
   * With auto-reconnect, failures while IM is down neither re-join nor kick; the first heartbeat
   * success after them re-exchanges with an ICE restart.
   */
  @Test
  public void heartbeatSuccessAfterImDropRestartsIce() throws Exception {
    listenEngine();
    join("imdrop");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    final String before = remoteUfrag();

    RongCoreClient.getInstance().disconnect();
    // While IM is down, none of these failures may re-join, kick or restart ICE.
    for (int i = 0; i < 5; i++) {
      IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"imdrop"});
    }
    RongCoreClient.connect(ImServer.getInstance().issueToken(USER), null);
    drain();
    assertTrue(events.isEmpty());
    assertNotNull(engine.getRoom());
    // The answer is unchanged, so no re-exchange happened while IM was down.
    assertEquals(before, remoteUfrag());

    // Only this first success after the drop triggers the ICE restart.
    IMLibRTCClient.getInstance().SendRTCHeartbeat(new String[] {"imdrop"});
    waitUntil(() -> !before.equals(remoteUfrag()));
  }

  /** A change of network while in a room (the system broadcast) re-exchanges with ICE restart. */
  @Test
  public void networkChangeInRoomRestartsIce() throws Exception {
    join("netchange");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    final String before = remoteUfrag();

    ConnectivityManager cm =
        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    // Going from Wi-Fi to mobile makes a real change of network type. Each broadcast is delivered
    // by idling the main looper.
    for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
      Shadows.shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
          NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
      context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
      Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
    waitUntil(() -> !before.equals(remoteUfrag()));
  }

  /** A live audience whose IM connection comes back subscribes the live streams again. */
  @Test
  public void imReconnectResubscribesAudience() throws Exception {
    ImPeer host = ImPeer.connect("hostB");
    host.joinRoom("watch", 2, 0, "", "");
    host.setResources("watch",
        media.publishPeerStreams("watch", 2, "hostB", "RongCloudRTC", true, 0, 1),
        media.getMcuUris("watch"));
    Result<RCRTCRoom> joined = new Result<>();
    engine.joinRoom("watch", RCRTCRoomConfig.Builder.create()
        .setRoomType(RCRTCRoomType.LIVE_AUDIO_VIDEO).setLiveRole(RCRTCLiveRole.AUDIENCE).build(),
        joined.data());
    RCRTCRoom room = joined.success();
    Result<Void> subscribe = new Result<>();
    room.getLocalUser().subscribeStreams(room.getLiveStreams(), subscribe.plain());
    subscribe.success();
    final SessionDescription before = remoteDescription();

    RongCoreClient.getInstance().disconnect();
    RongCoreClient.connect(ImServer.getInstance().issueToken(USER), null);
    // A new answer object means a new exchange was applied; reference comparison is enough here.
    waitUntil(() -> remoteDescription() != before);
    // Resubscribing keeps the engine in the audience state.
    assertEquals(engine.mAudienceState, engine.getCurrentState());
  }

  /** A re-exchange that fails (media server gone) gives onError(RECONNECT_ERROR). */
  @Test
  public void failedReconnectReportsError() throws Exception {
    listenEngine();
    join("recerr");
    Result<Void> publish = new Result<>();
    engine.getRoom().getLocalUser().publishDefaultStreams(publish.plain());
    publish.success();
    // With the media server stopped, the re-exchange started by the ICE failure cannot succeed.
    media.stop();
    failIce();
    assertEquals("error RECONNECT_ERROR", next());
  }

  /** After unregisterEventListener a kick reaches nobody (the room is still released). */
  @Test
  public void unregisteredListenerHearsNothing() throws Exception {
    listenEngine();
    join("unreg");
    engine.unregisterEventListener();
    assertTrue(ImServer.getInstance().kick("unreg", USER));
    waitUntil(() -> engine.getRoom() == null);
    // Drain first, so an event the kick queued would already be in the queue before checking it is
    // empty.
    drain();
    assertTrue(events.isEmpty());
  }

  // ---------------------------------------------------------------------------------------------

  /** Waits until the engine thread, then the callback thread, ran what was queued before. */
  private void drain() throws Exception {
    final CountDownLatch latch = new CountDownLatch(1);
    engine.getHandler().post(() -> engine.postCallback(latch::countDown));
    assertTrue(latch.await(10, TimeUnit.SECONDS));
  }

  /**
   * Reads the connection held by the publish/subscribe manager of the core, through private
   * fields.
   */
  private Object connectionHolder() throws Exception {
    Object pubSub = field(engine.mRTCCore, "mPubSubManager");
    return field(pubSub, "mRTCConnection");
  }

  /** The media engine's report of a failed ICE connection, as the peer connection gives it. */
  private void failIce() throws Exception {
    PeerConnection.Observer observer = (PeerConnection.Observer) field(connectionHolder(), "pcObserver");
    // Called directly on the observer, as the media engine would call it on a failed ICE
    // connection.
    observer.onIceConnectionChange(PeerConnection.IceConnectionState.FAILED);
  }

  /** The server's last answer as the engine applied it, or null. */
  private SessionDescription remoteDescription() throws Exception {
    return (SessionDescription) field(field(connectionHolder(), "mConnection"), "remoteDescription");
  }

  /** The ICE ufrag of the server's last answer, or null. */
  private String remoteUfrag() throws Exception {
    SessionDescription description = remoteDescription();
    if (description == null) {
      return null;
    }
    // Only the first ice-ufrag line is taken; an answer without one gives null.
    Matcher m = Pattern.compile("a=ice-ufrag:(\\S+)").matcher(description.description);
    return m.find() ? m.group(1) : null;
  }

  private static Object field(Object owner, String name) throws Exception {
    // The field may be declared in a superclass, so walk the class chain. Private fields need
    // setAccessible.
    for (Class<?> c = owner.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
      } catch (NoSuchFieldException e) {
        // look in the superclass
      }
    }
    // Reached only when no class in the chain declares the name.
    throw new NoSuchFieldException(name);
  }
}
