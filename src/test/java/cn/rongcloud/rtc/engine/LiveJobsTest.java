/*
 * Drives the engine's live-room jobs against the media and IM servers that the base class starts:
 * hosts publishing live and mix streams, CDN URL lists, audience members watching anchors, and
 * watching a live room by its URL. Peer anchors are ImPeer users whose streams the media server
 * publishes on their behalf. A Proxy placed between the engine and the media server records
 * request paths and can strip one key from /exchange answers. Tests block on Result, CdnResult or
 * LiveResult latches, or poll with waitUntil where server state changes asynchronously.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.RCRTCRoomConfig;
import cn.rongcloud.rtc.api.RCRTCMixConfig;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.callback.RCRTCLiveCallback;
import cn.rongcloud.rtc.api.stream.RCRTCAudioInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.api.stream.RCRTCLiveInfo;
import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCAVStreamType;
import cn.rongcloud.rtc.base.RCRTCLiveRole;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RCRTCRoomType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.rong.imlib.stub.ImError;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

public class LiveJobsTest extends EngineTestBase {

  /**
   * Every peer and the local user join this one room, and the media and IM server lookups below
   * are keyed by it.
   */
  private static final String ROOM = "live1";

  /**
   * Joins ROOM with the given live room type and role and blocks until the join callback answers,
   * failing the test on an error.
   */
  private RCRTCRoom joinLive(RCRTCRoomType type, RCRTCLiveRole role) throws Exception {
    Result<RCRTCRoom> r = new Result<>();
    engine.joinRoom(ROOM,
        RCRTCRoomConfig.Builder.create().setRoomType(type).setLiveRole(role).build(), r.data());
    return r.success();
  }

  /**
   * Joins an audio-video live room as broadcaster and publishes the default live streams; the
   * returned live info is the object the CDN and mix tests call on.
   */
  private RCRTCLiveInfo hostLive() throws Exception {
    RCRTCRoom room = joinLive(RCRTCRoomType.LIVE_AUDIO_VIDEO, RCRTCLiveRole.BROADCASTER);
    Result<RCRTCLiveInfo> r = new Result<>();
    room.getLocalUser().publishDefaultLiveStreams(r.data());
    return r.success();
  }

  /** A peer anchor in the live room, publishing through the media server (0 audio, 1 video). */
  private ImPeer peerHost(String userId, int... mediaTypes) {
    ImPeer peer = ImPeer.connect(userId);
    // The same join arguments are used for hostC in the audience test; the publish follows so the
    // engine sees resources for this anchor.
    peer.joinRoom(ROOM, 2, 0, "", "");
    publish(peer, mediaTypes);
    return peer;
  }

  private void publish(ImPeer peer, int... mediaTypes) {
    // The media server creates the peer's streams for the given media types under the tag
    // RongCloudRTC and returns their uris. setResources then puts those uris and the room's MCU
    // uris into the peer's room data on the IM server.
    String uris = media.publishPeerStreams(ROOM, 2, peer.getUserId(), "RongCloudRTC", true, mediaTypes);
    peer.setResources(ROOM, uris, media.getMcuUris(ROOM));
  }


  /**
   * A host publishes the default live streams and gets the live info; the mixed streams
   * go into its resources, and a non-speech audio quality becomes the mix bitrate.
   */
  @Test
  public void hostPublishesDefaultLiveStreams() throws Exception {
    RCRTCRoom room = joinLive(RCRTCRoomType.LIVE_AUDIO_VIDEO, RCRTCLiveRole.BROADCASTER);
    // MUSIC is set before the publish, so the mix config that the live publish sends carries its
    // bitrate; the final poll expects 64.
    engine.getDefaultAudioStream().setAudioQuality(RCRTCParamsType.AudioQuality.MUSIC, null);
    Result<RCRTCLiveInfo> r = new Result<>();
    room.getLocalUser().publishDefaultLiveStreams(r.data());
    RCRTCLiveInfo info = r.success();
    assertEquals(ROOM, info.getRoomId());
    assertEquals(USER, info.getUserId());
    assertEquals(media.getLiveUrl(ROOM), info.getLiveUrl());
    // The live publish stores the MCU uris under the mcu_uris key of this user's data in the room
    // on the IM server.
    String mcuUris = ImServer.getInstance().getUserData(ROOM, USER).get("mcu_uris");
    assertTrue(mcuUris, mcuUris.contains(ROOM + "-mcu_RongCloudRTC"));
    // The mix config reaches the media server asynchronously, so the bitrate is polled, and only
    // after the config exists, since mixBitrate cannot parse a missing one.
    waitUntil(() -> media.getMcuConfig(ROOM) != null && mixBitrate() == 64);
  }

  /** A live answer without mcuPublishList or without urls fails the publish. */
  @Test
  public void liveAnswerWithoutMcuListOrUrlsFails() throws Exception {
    // The proxy becomes the engine's media server URL until stop, so the publish's /exchange
    // answer passes through it.
    Proxy proxy = new Proxy();
    try {
      RCRTCRoom room = joinLive(RCRTCRoomType.LIVE_AUDIO, RCRTCLiveRole.BROADCASTER);
      // With mcuPublishList removed from the /exchange answer, the publish fails with
      // MCU_PUBLISH_LIST_IS_NULL.
      proxy.drop = "mcuPublishList";
      Result<RCRTCLiveInfo> noMcu = new Result<>();
      room.getLocalUser().publishLiveStream(engine.getDefaultAudioStream(), noMcu.data());
      assertEquals(RTCErrorCode.MCU_PUBLISH_LIST_IS_NULL, noMcu.error());

      // Now urls is removed instead, and the same stream's publish fails with LiveInfoIsNull.
      proxy.drop = "urls";
      Result<RCRTCLiveInfo> noUrls = new Result<>();
      room.getLocalUser().publishLiveStream(engine.getDefaultAudioStream(), noUrls.data());
      assertEquals(RTCErrorCode.LiveInfoIsNull, noUrls.error());
    } finally {
      // Runs even after a failed assertion, resetting the engine's media server URL to null so
      // later requests no longer go to the stopped proxy.
      proxy.stop();
    }
  }


  /** CDN URLs, the mix config and the mix audio bitrate reach the media server. */
  @Test
  public void cdnUrlsAndMixConfigReachTheServer() throws Exception {
    RCRTCLiveInfo info = hostLive();
    CdnResult add = new CdnResult();
    // CdnResult.success returns the whole URL list after the add, here only the one URL.
    info.addPublishStreamUrl("rtmp://127.0.0.1/cdn1", add);
    assertArrayEquals(new String[] {"rtmp://127.0.0.1/cdn1"}, add.success());
    // The server's MCU config already holds the URL when the add callback answers.
    assertTrue(media.getMcuConfig(ROOM).contains("rtmp://127.0.0.1/cdn1"));

    // Builds a mix config whose only field set is the audio bitrate, 48.
    RCRTCMixConfig config = new RCRTCMixConfig();
    RCRTCMixConfig.MediaConfig mediaConfig = new RCRTCMixConfig.MediaConfig();
    RCRTCMixConfig.MediaConfig.AudioConfig audio = new RCRTCMixConfig.MediaConfig.AudioConfig();
    audio.setBitrate(48);
    mediaConfig.setAudioConfig(audio);
    config.setMediaConfig(mediaConfig);
    Result<Void> mix = new Result<>();
    info.setMixConfig(config, mix.plain());
    mix.success();
    // Read right after the callback, so the test relies on the server having the new config by the
    // time setMixConfig answers.
    assertEquals(48, mixBitrate());

    // Changing the default mic's quality to MUSIC_HIGH pushes a new mix bitrate, 128, with no call
    // on the live info; the explicit 48 set above does not keep it.
    engine.getDefaultAudioStream().setAudioQuality(RCRTCParamsType.AudioQuality.MUSIC_HIGH, null);
    waitUntil(() -> mixBitrate() == 128);

    CdnResult remove = new CdnResult();
    info.removePublishStreamUrl("rtmp://127.0.0.1/cdn1", remove);
    // Removing the only URL leaves an empty list, and the server's config shows an empty cdn
    // array.
    assertEquals(0, remove.success().length);
    assertTrue(media.getMcuConfig(ROOM).contains("\"cdn\":[]"));
  }

  /**
   * Reads mediaConfig.audioConfig.bitrate from the server's current MCU config JSON. It throws if
   * the config or any of those objects is missing, so callers use it only once a mix config has
   * been sent.
   */
  private int mixBitrate() {
    JsonObject json = JsonParser.parseString(media.getMcuConfig(ROOM)).getAsJsonObject();
    return json.getAsJsonObject("mediaConfig").getAsJsonObject("audioConfig").get("bitrate").getAsInt();
  }

  /** At most five CDN URLs; a failed request rolls the change back. */
  @Test
  public void cdnUrlsStopAtFiveAndRollBackOnFailure() throws Exception {
    RCRTCLiveInfo info = hostLive();
    // Adds five distinct URLs one by one; each success hands back the list so far, so its length
    // equals i (1, 2, … 5).
    for (int i = 1; i <= 5; i++) {
      CdnResult add = new CdnResult();
      info.addPublishStreamUrl("rtmp://127.0.0.1/" + i, add);
      assertEquals(i, add.success().length);
    }
    // The sixth add fails with the limit code, and the failure callback with data still hands back
    // the unchanged five-entry list.
    CdnResult sixth = new CdnResult();
    info.addPublishStreamUrl("rtmp://127.0.0.1/6", sixth);
    assertEquals(RTCErrorCode.RongRTCCodeCDNCountReachToLimit, sixth.error());
    assertEquals(5, sixth.list.length);

    // With the media server stopped, the remove request fails. The list in the failure callback
    // still has all five URLs, so the local removal was rolled back.
    media.stop();
    CdnResult remove = new CdnResult();
    info.removePublishStreamUrl("rtmp://127.0.0.1/1", remove);
    // Only that an error arrives is checked here, not which code.
    remove.error();
    assertEquals(5, remove.list.length);
  }


  /**
   * An audience member gets the live streams at the join and as they come, subscribes
   * them, sees the anchors come and go, and leaves.
   */
  @Test
  public void audienceWatchesTheHostsLiveStreams() throws Exception {
    // The proxy lets the test see the audience-only paths /broadcast/subscribe and
    // /broadcast/exit.
    Proxy proxy = new Proxy();
    try {
      // hostB is already publishing audio before the audience joins, so the join itself must
      // report one anchor and one live stream.
      ImPeer hostB = peerHost("hostB", 0);
      RCRTCRoom room = joinLive(RCRTCRoomType.LIVE_AUDIO_VIDEO, RCRTCLiveRole.AUDIENCE);
      // An audience join ends in the engine's audience state rather than the idle one.
      waitState(engine.mAudienceState);
      assertEquals("hostB", room.getRemoteUsers().get(0).getUserId());
      assertEquals(1, room.getLiveStreams().size());
      Events events = new Events();
      // Registered after the join, so the log holds only events that come afterwards.
      room.registerRoomListener(events);
      // hostB publishes again with audio and video; the engine reports the room's live streams as
      // a list of one.
      publish(hostB, 0, 1);
      waitUntil(() -> events.log.contains("publishLive 1"));

      // The list is kept so that the same streams can be subscribed again after the anchors leave.
      List<RCRTCInputStream> live = room.getLiveStreams();
      Result<Void> sub = new Result<>();
      room.getLocalUser().subscribeStreams(live, sub.plain());
      sub.success();
      // An audience subscription goes to /broadcast/subscribe, seen through the proxy's path log.
      assertTrue(proxy.paths.toString(), proxy.paths.contains("/broadcast/subscribe"));
      // The mixed video track is reported under the user id ROOM plus "-mcu".
      waitUntil(() -> events.log.contains("videoTrack " + ROOM + "-mcu"));

      // hostC joins without publishing anything; only its join event is awaited.
      ImPeer hostC = ImPeer.connect("hostC");
      hostC.joinRoom(ROOM, 2, 0, "", "");
      waitUntil(() -> events.log.contains("joined hostC"));
      // Once both anchors leave, the engine reports both leaves and two live streams unpublished.
      hostB.leaveRoom(ROOM);
      hostC.leaveRoom(ROOM);
      waitUntil(() -> events.log.contains("left hostB") && events.log.contains("left hostC")
          && events.log.contains("unpublishLive 2"));
      // Subscribing the kept streams after the anchors left fails with the not-exist-resources
      // code.
      Result<Void> gone = new Result<>();
      room.getLocalUser().subscribeStreams(live, gone.plain());
      assertEquals(RTCErrorCode.RongRTCCodeSubscribeNotExistResources, gone.error());

      Result<Void> leave = new Result<>();
      engine.leaveRoom(leave.plain());
      leave.success();
      // The /broadcast/exit request may come after the leave callback, hence the poll.
      waitUntil(() -> proxy.paths.contains("/broadcast/exit"));
      try {
        // Reading this user's entries in the RC_CRI_ chat room of the room must throw ImError,
        // which the test takes as the engine having left it.
        ImServer.getInstance().getChatRoomEntries(USER, "RC_CRI_" + ROOM);
        fail("still in the chat room");
      } catch (ImError expected) {
        // left the chat room
      }
    } finally {
      proxy.stop();
    }
  }


  /** Watching a live room by its URL gives its streams; unsubscribing ends it. */
  @Test
  public void watchByUrlReceivesStreams() throws Exception {
    // hostB publishes audio and video, so the media server has a live URL for the room.
    peerHost("hostB", 0, 1);
    String liveUrl = media.getLiveUrl(ROOM);
    assertNotNull(liveUrl);
    LiveResult live = new LiveResult();
    // Watching by URL needs no room join; the callback logs each received stream before onSuccess.
    engine.subscribeLiveStream(liveUrl, RCRTCAVStreamType.AUDIO_VIDEO, live);
    // Audio arrives before video, and both come before the success.
    assertEquals("[audio, video, ok]", live.await());

    Result<Void> unsub = new Result<>();
    // Ending the watch with the same URL answers success.
    engine.unsubscribeLiveStream(liveUrl, unsub.plain());
    unsub.success();
  }

  /**
   * While watching, another URL can neither be watched (parameter error) nor left
   * (the server's answer to that URL); the watching ends either way.
   */
  @Test
  public void anotherUrlThanTheWatchedOneFails() throws Exception {
    peerHost("hostB", 0, 1);
    String liveUrl = media.getLiveUrl(ROOM);
    LiveResult live = new LiveResult();
    // Audio only, so the log must hold exactly the audio stream and the success.
    engine.subscribeLiveStream(liveUrl, RCRTCAVStreamType.AUDIO, live);
    live.await();
    assertEquals("[audio, ok]", live.log.toString());

    LiveResult second = new LiveResult();
    // A second watch with a different URL fails at once with the parameter error and receives no
    // streams.
    engine.subscribeLiveStream(liveUrl + "x", RCRTCAVStreamType.AUDIO, second);
    assertEquals("[failed " + RTCErrorCode.RongRTCCodeParameterError + "]", second.await());

    Result<Void> other = new Result<>();
    // Leaving with a URL other than the watched one fails with the server's no-matched-room code.
    engine.unsubscribeLiveStream(liveUrl + "x", other.plain());
    assertEquals(RTCErrorCode.RongRTCCodeNoMatchedRoom, other.error());
    // Even after that failure the engine moves to disconnecting, which ends the first watch.
    waitState(engine.mDisConnectingState);
  }

  // ------------------------------------------------------------------------------ helpers

  /** The list a CDN call hands back, on success and on failure. */
  private static class CdnResult extends IRCRTCResultDataCallback<String[]> {
    /**
     * Counted down once by whichever callback answers first; later answers still overwrite the
     * fields.
     */
    final CountDownLatch latch = new CountDownLatch(1);
    volatile String[] list;
    volatile RTCErrorCode error;

    @Override
    public void onSuccess(String[] data) {
      list = data;
      latch.countDown();
    }

    /**
     * The failure form that carries data keeps the list the engine hands back, so tests can
     * compare it with the count before the failed call.
     */
    @Override
    public void onFailed(String[] data, RTCErrorCode code) {
      list = data;
      error = code;
      latch.countDown();
    }

    /**
     * The plain failure form sets only the code, leaving list as it was, null if nothing came
     * before.
     */
    @Override
    public void onFailed(RTCErrorCode code) {
      error = code;
      latch.countDown();
    }

    /**
     * Waits up to 10 s and returns the list, failing the test if an error was recorded.
     */
    String[] success() throws InterruptedException {
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      assertTrue("failed: " + error, error == null);
      return list;
    }

    /**
     * Waits up to 10 s and returns the code, failing the test if no error was recorded.
     */
    RTCErrorCode error() throws InterruptedException {
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      assertNotNull(error);
      return error;
    }
  }

  /**
   * Logs audio, video, ok or failed in arrival order; the copy-on-write list lets the test thread
   * read while engine threads add.
   */
  private static class LiveResult implements RCRTCLiveCallback {
    final CountDownLatch latch = new CountDownLatch(1);
    final List<String> log = new CopyOnWriteArrayList<>();

    @Override
    public void onAudioStreamReceived(RCRTCAudioInputStream stream) {
      log.add("audio");
    }

    @Override
    public void onVideoStreamReceived(RCRTCVideoInputStream stream) {
      log.add("video");
    }

    @Override
    public void onSuccess() {
      log.add("ok");
      latch.countDown();
    }

    @Override
    public void onFailed(RTCErrorCode code) {
      log.add("failed " + code);
      latch.countDown();
    }

    /** Waits for onSuccess or onFailed and returns what arrived. */
    String await() throws InterruptedException {
      assertTrue(latch.await(10, TimeUnit.SECONDS));
      // Only what has arrived by the time of the answer is returned; streams received later are
      // not waited for.
      return log.toString();
    }
  }

  /**
   * Logs only joins, leaves, video tracks and the sizes of live stream lists published and
   * unpublished; all other room events are ignored.
   */
  private static class Events extends IRCRTCRoomEventsListener {
    final List<String> log = new CopyOnWriteArrayList<>();

    @Override
    public void onUserJoined(RCRTCRemoteUser user) {
      log.add("joined " + user.getUserId());
    }

    @Override
    public void onUserLeft(RCRTCRemoteUser user) {
      log.add("left " + user.getUserId());
    }

    @Override
    public void onUserOffline(RCRTCRemoteUser user) {}

    @Override
    public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {}

    @Override
    public void onRemoteUserUnpublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {}

    @Override
    public void onRemoteUserMuteAudio(RCRTCRemoteUser user, RCRTCInputStream stream, boolean mute) {}

    @Override
    public void onRemoteUserMuteVideo(RCRTCRemoteUser user, RCRTCInputStream stream, boolean mute) {}

    @Override
    public void onLeaveRoom(int reason) {}

    @Override
    public void onVideoTrackAdd(String userId, String tag) {
      log.add("videoTrack " + userId);
    }

    @Override
    public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
      log.add("publishLive " + streams.size());
    }

    @Override
    public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
      log.add("unpublishLive " + streams.size());
    }
  }

  /**
   * Sits between the engine and the media server (set as its media server URL): records the
   * paths and can drop one key from the answers.
   */
  private class Proxy {
    /**
     * Every request path in order, read by the tests from their own thread while the server's
     * threads add.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * The key to strip from /exchange answers; null forwards answers untouched, and tests may
     * change it between calls.
     */
    volatile String drop;
    private final HttpServer server;

    Proxy() throws Exception {
      server = HttpServer.create(
          new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), 0), 0);
      server.createContext("/", exchange -> {
        // The trimmed path is both logged and matched against "/exchange" below.
        String path = exchange.getRequestURI().getPath().trim();
        paths.add(path);
        // The raw path is appended to the media server URL, so encoded characters are forwarded as
        // they were sent.
        HttpURLConnection c = (HttpURLConnection) new URL(media.getUrl()
            + exchange.getRequestURI().getRawPath()).openConnection();
        // Always forwarded as a POST with a body, whatever method came in.
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        // Copies every request header except Content-Length and Host, which the new connection
        // sets for itself; a header's several values are joined with commas.
        exchange.getRequestHeaders().forEach((k, v) -> {
          if (k != null && !k.equalsIgnoreCase("Content-Length") && !k.equalsIgnoreCase("Host")) {
            c.setRequestProperty(k, String.join(",", v));
          }
        });
        try (OutputStream out = c.getOutputStream()) {
          out.write(readAll(exchange.getRequestBody()));
        }
        String answer = new String(readAll(c.getInputStream()), StandardCharsets.UTF_8);
        // Only /exchange answers are edited, and only when drop is set; the key is removed from
        // the top level of the JSON object.
        if (drop != null && path.equals("/exchange")) {
          JsonObject json = JsonParser.parseString(answer).getAsJsonObject();
          json.remove(drop);
          answer = json.toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        // Answered with status 200 and the byte length of the possibly edited body.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
          out.write(bytes);
        }
      });
      server.start();
      engine.setMediaServerUrl("http://127.0.0.1:" + server.getAddress().getPort());
    }

    void stop() {
      engine.setMediaServerUrl(null);
      server.stop(0);
    }
  }

  /**
   * Reads to end of stream in 8192-byte chunks; read returns 0 only for an empty buffer, so the
   * loop ends at -1.
   */
  private static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }
}
