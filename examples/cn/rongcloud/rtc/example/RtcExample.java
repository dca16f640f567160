/*
 * Runs one room scenario under Robolectric. It starts the media server and the IM client, then
 * drives the RTC engine as user A and a second IM peer as user B. Each asynchronous result goes
 * into the answers queue, either from the callbacks made by callback() and dataCallback() or from
 * the room listener. run() takes these results one at a time with await(). Because await() returns
 * whatever comes next, the steps must wait in the same order in which their answers are queued.
 */
package cn.rongcloud.rtc.example;

import android.content.Context;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRemoteUser;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCEngineEventListener;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCRoomEventsListener;
import cn.rongcloud.rtc.api.stream.RCRTCInputStream;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stubs.mediaserver.MediaServerStandIn;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host (Robolectric's Android, the IM stand-in that loads the plug-in, the media-server
 * stand-in) and the app: user A joins a room and publishes, user B joins and publishes, A subscribes
 * to B's streams and leaves. Each callback result and listener event is printed as one line.
 */
@RunWith(RobolectricTestRunner.class)
public class RtcExample {

  /**
   * Both A's joinRoom and B's joinRoom and publish use this id, so the two users meet in one room.
   */
  private static final String ROOM_ID = "exampleRoom";

  /** Callback results and listener events, in the order they arrive. */
  private final LinkedBlockingQueue<Object> answers = new LinkedBlockingQueue<>();

  @Test
  public void run() throws Exception {
    // The host: media server, IM client (loads the plug-in), user A connected.
    MediaServerStandIn media = new MediaServerStandIn().start();
    // The IM server gets the address of the media server started above before anything connects.
    ImServer.getInstance().setMediaServer(media.getHostAndPort());
    Context context = RuntimeEnvironment.getApplication();
    RongCoreClient.init(context, "exampleAppKey");
    // The connect callback is null, so no answer reaches the queue for this step and run() does
    // not wait for it.
    RongCoreClient.connect(ImServer.getInstance().issueToken("userA"), null);

    // The app.
    RCRTCEngine engine = RCRTCEngine.getInstance();
    engine.init(context, RCRTCConfig.Builder.create().enableMicrophone(true).build());
    print("init: ok");
    // Engine-level events are only printed, never queued, so an onError here does not make await()
    // fail.
    engine.registerEventListener(new IRCRTCEngineEventListener() {
      @Override
      public void onKicked(String roomId, RCRTCParamsType.RCRTCKickedReason reason) {
        print("event onKicked: room " + roomId + ", " + reason);
      }

      @Override
      public void onError(RTCErrorCode errorCode) {
        print("event onError: " + errorCode);
      }
    });

    // The RCRTCRoom arrives as the success data. A failure queues its RTCErrorCode instead, and
    // await() turns that into an AssertionError.
    engine.joinRoom(ROOM_ID, this.<RCRTCRoom>dataCallback());
    RCRTCRoom room = (RCRTCRoom) await("joinRoom");
    print("joinRoom: ok, room " + room.getRoomId());
    // The listener is registered before B connects, so B's join and publish events reach the
    // queue.
    room.registerRoomListener(new RoomListener());

    room.getLocalUser().publishDefaultStreams(callback());
    await("publishDefaultStreams");
    print("publishDefaultStreams: ok");

    // B is driven straight through the IM peer, not through the engine. Its join is seen as
    // onUserJoined, which queues the RCRTCRemoteUser awaited next.
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom(ROOM_ID);
    RCRTCRemoteUser userB = (RCRTCRemoteUser) await("onUserJoined");
    // This publish produces onRemoteUserPublishResource, whose stream list is the next answer.
    b.publish(ROOM_ID, "RongCloudRTC", 0, 1);
    @SuppressWarnings("unchecked")
    List<RCRTCInputStream> streams = (List<RCRTCInputStream>) await("onRemoteUserPublishResource");

    // Subscribes to exactly the list delivered by that event.
    room.getLocalUser().subscribeStreams(streams, callback());
    await("subscribeStreams");
    print("subscribeStreams: ok, " + describe(streams) + " of " + userB.getUserId());

    // Teardown runs in reverse order of setup: leave the room, uninit the engine, log out of IM,
    // stop the media server.
    engine.leaveRoom(callback());
    await("leaveRoom");
    print("leaveRoom: ok");

    engine.unInit();
    print("unInit");
    RongCoreClient.getInstance().logout();
    media.stop();
  }

  /**
   * Only onUserJoined and onRemoteUserPublishResource add to the queue. The other events just
   * print, so they never take the place of an answer that run() is waiting for.
   */
  private class RoomListener extends IRCRTCRoomEventsListener {
    @Override
    public void onUserJoined(RCRTCRemoteUser user) {
      print("event onUserJoined: " + user.getUserId());
      answers.add(user);
    }

    @Override
    public void onUserLeft(RCRTCRemoteUser user) {
      print("event onUserLeft: " + user.getUserId());
    }

    @Override
    public void onUserOffline(RCRTCRemoteUser user) {
      print("event onUserOffline: " + user.getUserId());
    }

    @Override
    public void onRemoteUserPublishResource(RCRTCRemoteUser user, List<RCRTCInputStream> streams) {
      print("event onRemoteUserPublishResource: " + user.getUserId() + " " + describe(streams));
      answers.add(streams);
    }

    @Override
    public void onRemoteUserUnpublishResource(RCRTCRemoteUser user,
        List<RCRTCInputStream> streams) {
      print("event onRemoteUserUnpublishResource: " + user.getUserId() + " " + describe(streams));
    }

    @Override
    public void onRemoteUserMuteAudio(RCRTCRemoteUser user, RCRTCInputStream stream,
        boolean mute) {
      print("event onRemoteUserMuteAudio: " + user.getUserId() + " " + mute);
    }

    @Override
    public void onRemoteUserMuteVideo(RCRTCRemoteUser user, RCRTCInputStream stream,
        boolean mute) {
      print("event onRemoteUserMuteVideo: " + user.getUserId() + " " + mute);
    }

    @Override
    public void onLeaveRoom(int reason) {
      print("event onLeaveRoom: " + reason);
    }

    @Override
    public void onPublishLiveStreams(List<RCRTCInputStream> streams) {
      print("event onPublishLiveStreams: " + describe(streams));
    }

    @Override
    public void onUnpublishLiveStreams(List<RCRTCInputStream> streams) {
      print("event onUnpublishLiveStreams: " + describe(streams));
    }
  }

  /**
   * Formats each stream as "tag/mediaType" inside the list's toString. An empty list gives
   * "streams []".
   */
  private static String describe(List<RCRTCInputStream> streams) {
    List<String> names = new ArrayList<>();
    for (RCRTCInputStream stream : streams) {
      names.add(stream.getTag() + "/" + stream.getMediaType());
    }
    return "streams " + names;
  }

  private static void print(String line) {
    System.out.println("[example] " + line);
  }

  /**
   * Each call makes a new callback. Success queues the string "ok" and failure queues the error
   * code, which is how await() tells the two apart.
   */
  private IRCRTCResultCallback callback() {
    return new IRCRTCResultCallback() {
      @Override
      public void onSuccess() {
        answers.add("ok");
      }

      @Override
      public void onFailed(RTCErrorCode code) {
        answers.add(code);
      }
    };
  }

  private <T> IRCRTCResultDataCallback<T> dataCallback() {
    return new IRCRTCResultDataCallback<T>() {
      @Override
      public void onSuccess(T data) {
        answers.add(data);
      }

      @Override
      public void onFailed(RTCErrorCode code) {
        answers.add(code);
      }
    };
  }

  /** The next answer (a result or an event); fails on an error code or after 10 s. */
  private Object await(String what) throws InterruptedException {
    // poll returns null when nothing arrives within 10 s. Whatever answer comes first is taken,
    // whichever step produced it.
    Object answer = answers.poll(10, TimeUnit.SECONDS);
    if (answer == null || answer instanceof RTCErrorCode) {
      print(what + ": failed, " + (answer == null ? "no answer in 10 s" : answer));
      throw new AssertionError(what + " failed: " + answer);
    }
    // Any answer that is not an error code is returned as is, including "ok", the room, the remote
    // user or the stream list.
    return answer;
  }
}
