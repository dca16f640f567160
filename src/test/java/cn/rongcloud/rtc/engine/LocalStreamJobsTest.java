/*
 * Tests local output streams in rooms joined through the base class: a custom video source, the
 * camera, the microphone, raw audio and video frame hooks, and a media file played as a video
 * stream. A peer ImPeer user reads the resource messages the IM server sends it to check what
 * other users see. Two Robolectric shadows replace parts of the Android media stack:
 * ShadowImageCodec shows each decoder output buffer as an I420 image, and ShadowTimedExtractor
 * gives samples times by their position. mediaFile registers a 16x8 video track, an optional PCM
 * audio track and pass-through decoders for a temp file. ui() drains the main looper wherever work
 * posted to the UI thread must run before frames are checked.
 */
package cn.rongcloud.rtc.engine;

import static android.media.MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.AudioManager;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Looper;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCOnStreamSendListener;
import cn.rongcloud.rtc.api.callback.IRCRTCVideoSource;
import cn.rongcloud.rtc.api.stream.RCRTCCameraOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCFileVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCMicOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoOutputStream;
import cn.rongcloud.rtc.api.stream.RCRTCVideoStreamConfig;
import cn.rongcloud.rtc.api.stream.RCRTCVideoView;
import cn.rongcloud.rtc.base.RCRTCParamsType;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.CameraVideoCapturer;
import cn.rongcloud.rtc.core.NV21Buffer;
import cn.rongcloud.rtc.core.VideoFrame;
import io.rong.imlib.model.Message;
import io.rong.imlib.stub.ImPeer;
import io.rong.imlib.stub.ImServer;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Both shadows apply to every test in the class, not only the file tests.
 */
@Config(shadows = {LocalStreamJobsTest.ShadowImageCodec.class, LocalStreamJobsTest.ShadowTimedExtractor.class})
public class LocalStreamJobsTest extends EngineTestBase {

  /** A preview that keeps the size of every frame it is shown. */
  static class FrameView extends RCRTCVideoView {
    /**
     * Each frame's buffer size as "WxH", in arrival order.
     */
    final List<String> frames = new CopyOnWriteArrayList<>();
    /**
     * First byte of each NV21 frame's data, which lets a test see data written by a frame
     * listener.
     */
    final List<Byte> firstBytes = new CopyOnWriteArrayList<>();

    FrameView(Context context) {
      super(context);
    }

    @Override
    public void onFrame(VideoFrame frame) {
      // Recorded before the view's own handling of the frame runs.
      frames.add(frame.getBuffer().getWidth() + "x" + frame.getBuffer().getHeight());
      if (frame.getBuffer() instanceof NV21Buffer) {
        firstBytes.add(((NV21Buffer) frame.getBuffer()).getData()[0]);
      }
      super.onFrame(frame);
    }
  }

  // Records each lifecycle call by name, and keeps the consumer from onInit so the test can push
  // frames through it.
  static class Source implements IRCRTCVideoSource {
    final List<String> events = new CopyOnWriteArrayList<>();
    volatile IRCVideoConsumer consumer;

    @Override public void onInit(IRCVideoConsumer consumer) { this.consumer = consumer; events.add("init"); }
    @Override public void onStart() { events.add("start"); }
    @Override public void onStop() { events.add("stop"); }
    @Override public void onDispose() { events.add("dispose"); }
  }

  /** Runs what was posted to the UI thread (the test thread is Robolectric's main thread). */
  static boolean ui() {
    // Runs every task queued on the main looper; it returns true so it can be chained with &&
    // inside waitUntil conditions.
    shadowOf(Looper.getMainLooper()).idle();
    return true;
  }

  @Test
  public void customVideoSourceIsPreviewedAndPublished() throws Exception {
    RCRTCRoom room = join("r14");
    // Tag screen is all letters, so a stream is created; the last tests show tags that give null.
    RCRTCVideoOutputStream stream = engine.createVideoStream("screen", null);
    Source source = new Source();
    // setSource calls onInit at once, handing over the consumer the test writes frames to.
    stream.setSource(source);
    assertNotNull(source.consumer);
    FrameView view = new FrameView(context);
    stream.setVideoView(view);

    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStream(stream, pub.plain());
    pub.success();
    waitUntil(() -> source.events.contains("start"));
    // The uris in this user's room data on the IM server carry the stream's tag.
    assertTrue(ImServer.getInstance().getUserData("r14", USER).get("uris").contains("\"tag\":\"screen\""));

    // Drains the main looper before writing frames; the assertion below then expects both frames
    // in the view with no further draining.
    ui();
    // A 32x16 I420 frame is 512 luma bytes plus two 128-byte chroma planes, 768 bytes in all.
    source.consumer.writeYuvData(new byte[32 * 16 * 3 / 2], 32, 16, 0);
    // The texture helper is fetched before the texture write, which passes texture id 9, size
    // 40x20 and an identity 4x4 transform.
    stream.getTextureHelper();
    source.consumer.writeTexture(9, 40, 20, new float[] {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1}, 0, 1L);
    // Frames reach the view synchronously and in write order, YUV first and texture second.
    assertEquals(List.of("32x16", "40x20"), view.frames);

    Result<Void> unpub = new Result<>();
    room.getLocalUser().unpublishStream(stream, unpub.plain());
    unpub.success();
    // Unpublishing stops and then disposes the source, completing its lifecycle in order.
    assertEquals(List.of("init", "start", "stop", "dispose"), source.events);
  }

  /** The state (0 off, 1 on) of the peer-visible stream of that media type, from the last uris B got. */
  static int stateSeenBy(ImPeer b, int mediaType) throws Exception {
    String last = null;
    // Takes B's messages of the total-content kind one by one, keeping the newest; each wait lasts
    // up to 3 s, and null ends the loop.
    for (Message m; (m = b.awaitMessage(ImServer.OBJ_TOTAL_CONTENT, 3000)) != null; ) {
      last = new String(m.getContent().encode(), StandardCharsets.UTF_8);
      // Stops once nothing more is queued, so the last message is taken without a further 3 s
      // wait.
      if (b.getReceivedMessages().isEmpty()) {
        break;
      }
    }
    assertNotNull("no resources message", last);
    // The message body is JSON whose uris array lists each stream with its mediaType and state.
    JSONArray uris = new JSONObject(last).getJSONArray("uris");
    for (int i = 0; i < uris.length(); i++) {
      if (uris.getJSONObject(i).getInt("mediaType") == mediaType) {
        return uris.getJSONObject(i).getInt("state");
      }
    }
    throw new AssertionError("no stream of media type " + mediaType + " in " + last);
  }

  @Test
  public void cameraControlsTellThePeer() throws Exception {
    RCRTCRoom room = join("r16");
    // Peer B joins the same room so that it receives the resource messages checked by stateSeenBy.
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("r16");
    RCRTCCameraOutputStream camera = engine.getDefaultVideoStream();
    FrameView view = new FrameView(context);
    camera.setVideoView(view);
    Result<Boolean> started = new Result<>();
    camera.startCamera(started.data());
    // startCamera answers TRUE, and the front camera is the one first opened.
    assertEquals(Boolean.TRUE, started.success());
    assertTrue(camera.isFrontCamera());
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStream(camera, pub.plain());
    pub.success();
    // After the publish, B sees the video stream (media type 1) with state 1.
    assertEquals(1, stateSeenBy(b, 1));
    // Frames reach the view only when the main looper is drained, so ui() runs inside every poll.
    waitUntil(() -> ui() && !view.frames.isEmpty());

    // Stopping the camera sends B new uris with state 0, and starting it again sets state back to
    // 1.
    camera.stopCamera();
    assertEquals(0, stateSeenBy(b, 1));
    Result<Boolean> restarted = new Result<>();
    camera.startCamera(restarted.data());
    restarted.success();
    assertEquals(1, stateSeenBy(b, 1));

    // The error handler is left empty, so a failed switch shows up as the 5 s wait timing out.
    CountDownLatch switched = new CountDownLatch(1);
    camera.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
      @Override public void onCameraSwitchDone(boolean front) { switched.countDown(); }
      @Override public void onCameraSwitchError(String error) { }
    });
    assertTrue(switched.await(5, TimeUnit.SECONDS));
    assertFalse(camera.isFrontCamera());

    // The 720x1280 resolution reaches the media server asynchronously, so the server's resolution
    // info is polled for 1280.
    camera.setVideoConfig(RCRTCVideoStreamConfig.Builder.create()
        .setVideoResolution(RCRTCParamsType.RCRTCVideoResolution.RESOLUTION_720_1280).build());
    waitUntil(() -> String.valueOf(media.getResolutionInfo("r16", USER)).contains("1280"));

    // While muted, frames still reach the frame listener but none reach the view. The view log is
    // cleared after two captures, so frames in flight when the mute took effect are dropped; three
    // more captures must then add none.
    camera.mute(true);
    List<Long> captured = new CopyOnWriteArrayList<>();
    camera.setVideoFrameListener(frame -> { captured.add(frame.getTimestamp()); return null; });
    waitUntil(() -> captured.size() >= 2);
    view.frames.clear();
    waitUntil(() -> captured.size() >= 5);
    assertTrue(view.frames.isEmpty());
  }

  @Test
  public void microphoneDisableTellsThePeer() throws Exception {
    RCRTCRoom room = join("r17");
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("r17");
    RCRTCMicOutputStream mic = engine.getDefaultAudioStream();
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStream(mic, pub.plain());
    pub.success();
    // Publishing the microphone gives B the audio stream (media type 0) with state 1, and
    // disabling the mic turns it to 0.
    assertEquals(1, stateSeenBy(b, 0));
    mic.setMicrophoneDisable(true);
    assertTrue(mic.isMicrophoneDisable());
    assertEquals(0, stateSeenBy(b, 0));
    // Volume and quality are read back from the stream as they were set.
    mic.adjustRecordingVolume(50);
    assertEquals(50, mic.getRecordingVolume());
    mic.setAudioQuality(RCRTCParamsType.AudioQuality.MUSIC_HIGH, RCRTCParamsType.AudioScenario.MUSIC_CLASSROOM);
    assertEquals(RCRTCParamsType.AudioQuality.MUSIC_HIGH, mic.getAudioQuality());
    // The speaker setting is checked through the system AudioManager.
    engine.enableSpeaker(true);
    AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    assertTrue(am.isSpeakerphoneOn());
  }

  @Test
  public void rawFrameHooks() throws Exception {
    RCRTCRoom room = join("r18");
    RCRTCMicOutputStream mic = engine.getDefaultAudioStream();
    List<Integer> lengths = new CopyOnWriteArrayList<>();
    // Records the length of each local audio frame handed to the hook.
    mic.setAudioDataListener(frame -> { lengths.add(frame.getLength()); return null; });
    RCRTCCameraOutputStream camera = engine.getDefaultVideoStream();
    List<String> videoFrames = new CopyOnWriteArrayList<>();
    // Records the size of each camera frame handed to the hook.
    camera.setVideoFrameListener(frame -> { videoFrames.add(frame.getWidth() + "x" + frame.getHeight()); return null; });
    Result<Boolean> started = new Result<>();
    camera.startCamera(started.data());
    started.success();
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishDefaultStreams(pub.plain());
    pub.success();
    // More than three audio frames and more than one video frame must pass the hooks once the
    // default streams are published.
    waitUntil(() -> lengths.size() > 3 && videoFrames.size() > 1);

    List<Integer> remote = new CopyOnWriteArrayList<>();
    // Set before B publishes, so the hook is in place when B's audio is subscribed.
    room.setRemoteAudioDataListener(frame -> { remote.add(frame.getLength()); return null; });
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("r18");
    // B publishes an audio stream (media type 0) under the tag RongCloudRTC.
    b.publish("r18", "RongCloudRTC", 0);
    // Waits until the engine has both seen B and seen its streams, since subscribing needs them.
    waitUntil(() -> room.getRemoteUser("userB") != null && !room.getRemoteUser("userB").getStreams().isEmpty());
    Result<Void> sub = new Result<>();
    room.getLocalUser().subscribeStreams(room.getRemoteUser("userB").getStreams(), sub.plain());
    sub.success();
    // More than three remote audio frames must pass the remote hook after the subscription.
    waitUntil(() -> remote.size() > 3);
  }

  // ------------------------------------------------------------------ the media file

  static final int W = 16;
  static final int H = 8;
  // One I420 frame: 16*8 = 128 luma bytes plus 2 * 32 chroma bytes, 192 in all.
  static final int FRAME = W * H * 3 / 2;
  // The name the video decoder is registered under, in both the codec list and ShadowMediaCodec.
  static final String VIDEO_DECODER = "test.video.decoder";

  /**
   * The emulator's codec has no images: this one shows each decoded output buffer as an I420
   * image of the file's frame size, as a hardware decoder hands out YUV_420_888.
   */
  @Implements(MediaCodec.class)
  public static class ShadowImageCodec extends ShadowMediaCodec {
    @Implementation
    protected Image getImage(boolean input, int index) {
      // Wraps the buffer the shadow codec holds at that index, giving null when it holds none.
      ByteBuffer data = getBuffer(input, index);
      return data == null ? null : new I420Image(data);
    }
  }

  /** The emulator's extractor gives every sample time 0: this one times samples by position. */
  @Implements(MediaExtractor.class)
  public static class ShadowTimedExtractor extends ShadowMediaExtractor {
    @Implementation
    protected long getSampleTime() {
      // Reads the shadow extractor's private track and position fields by reflection; -1 with no
      // track selected.
      int track = ReflectionHelpers.getField(this, "selectedTrackIndex");
      if (track < 0) {
        return -1;
      }
      // Worked example: a video read position of 576 bytes is 576 / 192 = frame 3, so time 99,999
      // µs; an audio position of 4850 bytes is 4850 / 96 = 50 ms after integer division, so time
      // 50,000 µs.
      int position = ReflectionHelpers.<int[]>getField(this, "trackSampleReadPositions")[track];
      boolean video = getTrackFormat(track).getString(MediaFormat.KEY_MIME).startsWith("video/");
      // 30 frames a second; 48 kHz mono 16-bit audio has 96 bytes a millisecond.
      return video ? position / FRAME * 33_333L : position / 96 * 1000L;
    }
  }

  static final class I420Image extends Image {
    private final Plane[] planes;

    I420Image(ByteBuffer data) {
      // Image's own methods read this protected flag, so it is set for the image to count as
      // valid.
      mIsImageValid = true;
      // Y starts at 0 with 128 bytes and stride 16; U starts at 128 and V at 160, each 32 bytes
      // with stride 8.
      planes = new Plane[] {plane(data, 0, W * H, W), plane(data, W * H, W * H / 4, W / 2),
          plane(data, W * H * 5 / 4, W * H / 4, W / 2)};
    }

    private static Plane plane(ByteBuffer data, int offset, int length, int rowStride) {
      // duplicate leaves the decoder buffer's position and limit untouched, and slice then makes
      // the plane start at index 0 and end at its length.
      ByteBuffer part = data.duplicate();
      part.position(offset).limit(offset + length);
      ByteBuffer slice = part.slice();
      return new Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return slice; }
      };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return W; }
    @Override public int getHeight() { return H; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() { }
  }

  /**
   * Makes a small media file: a 16x8 video track of `frames` frames and, if audioMs > 0, a 48 kHz
   * mono 16-bit audio track of that length whose samples are all 1000; the emulator's extractor
   * and codecs are set up with its format (the codecs pass the samples through).
   */
  File mediaFile(int frames, int audioMs) throws Exception {
    // A new temp file for each call, deleted when the JVM exits.
    File file = File.createTempFile("clip", ".mp4");
    file.deleteOnExit();
    DataSource source = DataSource.toDataSource(file.getPath());
    // Every file descriptor opened is mapped back to this path, so the shadow extractor finds the
    // data source registered below.
    DataSource.setFileDescriptorTransform((fd, offset) -> file.getPath());
    if (audioMs > 0) {
      MediaFormat audio = MediaFormat.createAudioFormat("audio/x-test", 48000, 1);
      audio.setLong(MediaFormat.KEY_DURATION, audioMs * 1000L);
      // 48 samples a millisecond times 2 bytes each: 300 ms gives 28,800 bytes, and 1000 ms gives
      // 96,000.
      byte[] pcm = pcm(48 * 2 * audioMs, 1000);
      // The audio decoder copies each 4096-byte input buffer straight to its output, so the sent
      // samples keep the value 1000.
      ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(4096, 4096, (in, out) -> out.put(in)));
      ShadowMediaExtractor.addTrack(source, audio, pcm);
    }
    MediaFormat video = MediaFormat.createVideoFormat("video/x-test", W, H);
    // Registered in the codec list with the flexible YUV 420 color format, so a lookup for
    // video/x-test finds this decoder.
    ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(VIDEO_DECODER)
        .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
            .setMediaFormat(video).setColorFormats(new int[] {COLOR_FormatYUV420Flexible})
            .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
    ShadowMediaCodec.addDecoder(VIDEO_DECODER, new ShadowMediaCodec.CodecConfig(FRAME, FRAME, (in, out) -> out.put(in)));
    // The video track is all zero bytes, one FRAME per frame: 30 frames give 5760 bytes.
    ShadowMediaExtractor.addTrack(source, video, new byte[FRAME * frames]);
    // Gives the file 16 bytes of content; the track data itself comes from the shadow extractor
    // registration above.
    java.nio.file.Files.write(file.toPath(), new byte[16]);
    return file;
  }

  static class SendListener extends IRCRTCOnStreamSendListener {
    /**
     * Send events in arrival order: start, failed or complete.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    @Override public void onStart(RCRTCVideoOutputStream stream) { events.add("start"); }
    @Override public void onFailed() { events.add("failed"); }
    @Override public void onComplete(RCRTCVideoOutputStream stream) { events.add("complete"); }
  }

  /** 16-bit PCM of that many bytes whose samples are all `value`. */
  static byte[] pcm(int length, int value) {
    // Each short takes two bytes, so length is expected to be even.
    ByteBuffer samples = ByteBuffer.allocate(length).order(ByteOrder.nativeOrder());
    while (samples.hasRemaining()) {
      samples.putShort((short) value);
    }
    return samples.array();
  }

  @Test
  public void fileVideoStreamSendsTheFile() throws Exception {
    // 30 video frames and one second of audio, all of whose samples are 1000.
    File file = mediaFile(30, 1000);
    RCRTCRoom room = join("r15");
    RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) engine.getDefaultAudioStream();
    // Every microphone buffer is replaced by samples of 100, so any 1000 seen must come from the
    // file.
    mic.setAudioDataListener(frame -> pcm(frame.getLength(), 100));
    RCRTCFileVideoOutputStream stream =
        engine.createFileVideoOutputStream(file.getPath(), true, false, "clip", null);
    List<Short> sent = new CopyOnWriteArrayList<>();
    // Records the first sample of each buffer the microphone sends.
    mic.registerAudioBufferListener((buffer, size, rate, channels, bytes) -> sent.add(buffer.getShort(0)));
    SendListener listener = new SendListener();
    stream.setOnSendListener(listener);
    FrameView view = new FrameView(context);
    stream.setVideoView(view);
    ui();

    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStreams(List.of(mic, stream), pub.plain());
    pub.success();
    // The send listener hears start and then complete, with no failure in between.
    waitUntil(() -> listener.events.contains("complete"));
    assertEquals(List.of("start", "complete"), listener.events);
    assertTrue(view.frames.contains(W + "x" + H));
    assertTrue(sent.contains((short) 1000));
    assertFalse(sent.stream().anyMatch(sample -> sample > 1000));

    // a file that cannot be opened: the publish answers, the listener hears onFailed, leave answers
    RCRTCFileVideoOutputStream missing =
        engine.createFileVideoOutputStream(file.getPath() + ".none", true, false, "missing", null);
    SendListener failed = new SendListener();
    missing.setOnSendListener(failed);
    Result<Void> pubMissing = new Result<>();
    room.getLocalUser().publishStream(missing, pubMissing.plain());
    // The missing file does not fail the publish; the failure arrives through the send listener
    // instead.
    pubMissing.success();
    assertEquals(List.of("failed"), failed.events);
    Result<Void> leave = new Result<>();
    engine.leaveRoom(leave.plain());
    leave.success();
  }

  // The first flag false mixes the file's audio into the microphone's.
  @Test
  public void fileAudioIsMixedIntoTheMicrophoneWhenNotReplacingIt() throws Exception {
    // One frame, and 300 ms of audio with samples of 1000.
    File file = mediaFile(1, 300);
    RCRTCRoom room = join("r15m");
    RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) engine.getDefaultAudioStream();
    mic.setAudioDataListener(frame -> pcm(frame.getLength(), 100));
    // The file's audio is mixed with the mic's samples of 100 rather than replacing them.
    RCRTCFileVideoOutputStream stream =
        engine.createFileVideoOutputStream(file.getPath(), false, false, "clip", null);
    List<Short> sent = new CopyOnWriteArrayList<>();
    mic.registerAudioBufferListener((buffer, size, rate, channels, bytes) -> sent.add(buffer.getShort(0)));
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStreams(List.of(mic, stream), pub.plain());
    pub.success();
    // Both the microphone's 100 and the file's 1000 are in the samples sent.
    waitUntil(() -> sent.stream().anyMatch(sample -> sample > 1000));
  }

  @Test
  public void streamTagsThatAreNotPlainLettersAndDigitsGiveNoStream() {
    // RongCloudRTC is refused even though it is all letters; it is the tag the peers' streams in
    // these tests are published under.
    assertNull(engine.createVideoStream("RongCloudRTC", null));
    // The underscore makes this tag fail the letters-and-digits rule.
    assertNull(engine.createVideoStream("my_screen", null));
    // An empty tag gives no file stream either.
    assertNull(engine.createFileVideoOutputStream("/sdcard/a.mp4", false, true, "", null));
  }

  @Test
  public void audioDataListenerReplacesOnlyBuffersOfTheSameLength() throws Exception {
    RCRTCRoom room = join("r18b");
    RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) engine.getDefaultAudioStream();
    AtomicInteger extra = new AtomicInteger();
    // Returns samples of 0x1111 whose length is the frame's length plus extra: equal while extra
    // is 0, two bytes longer after the switch.
    mic.setAudioDataListener(frame -> pcm(frame.getLength() + extra.get(), 0x1111));
    List<Short> sent = new CopyOnWriteArrayList<>();
    mic.registerAudioBufferListener((buffer, size, rate, channels, bytes) -> sent.add(buffer.getShort(0)));
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishStream(mic, pub.plain());
    pub.success();
    waitUntil(() -> sent.contains((short) 0x1111));
    extra.set(2);
    sent.clear();
    waitUntil(() -> sent.size() >= 3);
    // The third buffer after the switch is checked, so buffers already under way when extra
    // changed do not count. A longer replacement is ignored and the microphone's own data, here 0,
    // is sent.
    assertEquals(0, (short) sent.get(2));
  }

  @Test
  public void cameraFrameListenerReplacesTheFrameData() throws Exception {
    RCRTCCameraOutputStream camera = engine.getDefaultVideoStream();
    FrameView view = new FrameView(context);
    camera.setVideoView(view);
    camera.setVideoFrameListener(frame -> {
      // Every short is 0x0707, so each byte is 7 in either byte order, and the first Y byte the
      // view sees must be 7.
      frame.setData(pcm(frame.getData().length, 0x0707));
      return frame;
    });
    Result<Boolean> started = new Result<>();
    camera.startCamera(started.data());
    started.success();
    // The view gets frames only when the main looper is drained, so ui() runs in each poll.
    waitUntil(() -> ui() && !view.firstBytes.isEmpty());
    assertEquals(7, (byte) view.firstBytes.get(0));
    camera.stopCamera();
  }
}
