/*
 * Drives the engine's audio features and checks what the microphone stream actually sends.
 * setUpMedia makes the shadow extractor serve a 300 ms PCM clip for any file whose text is "tone",
 * and a text-only track for "text"; file() writes such files. sendMic publishes the default mic
 * and records the first sample of each sent frame in the shared sent list, which sends(), count()
 * and the waits read; micLevel makes the mic itself produce MIC. The effect, mixer and ear-monitor
 * tests assert on those samples, or on private fields read through field(). config() picks the
 * engine config from the running test's name, so a test's name prefix decides whether it runs with
 * encryption or low-latency recording.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaFormat;
import cn.rongcloud.rtc.api.IAudioEffectManager;
import cn.rongcloud.rtc.api.RCRTCAudioMixer;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.center.stream.RCMicOutputStreamImpl;
import cn.rongcloud.rtc.core.PeerConnection;
import cn.rongcloud.rtc.core.RtpReceiver;
import cn.rongcloud.rtc.core.RtpSender;
import cn.rongcloud.rtc.core.SessionDescription;
import cn.rongcloud.rtc.core.audio.CustomAudioDeviceModule;
import cn.rongcloud.rtc.crypto.CustomAudioFrameDecryptor;
import cn.rongcloud.rtc.crypto.CustomAudioFrameEncryptor;
import cn.rongcloud.rtc.crypto.CustomVideoFrameDecryptor;
import cn.rongcloud.rtc.crypto.CustomVideoFrameEncryptor;
import cn.rongcloud.rtc.earmonitor.VivoKTVHelper;
import io.rong.imlib.stub.ImPeer;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/** Audio effects, audio mixing, ear monitoring, media encryption and SRTP. */
public class AudioJobsTest extends EngineTestBase {

  /** Sample value of the test clip and of the simulated microphone. */
  private static final short TONE = 1000;
  /**
   * MIC differs from TONE, so a sent frame's first sample tells mic, clip or mix apart; the effect
   * tests, which never call micLevel, expect 0 when no effect plays.
   */
  private static final short MIC = 500;

  @Rule public TestName name = new TestName();

  /** First sample of every captured frame, as the mic stream sends it. */
  private final List<Short> sent = Collections.synchronizedList(new ArrayList<Short>());

  @Override
  protected RCRTCConfig config() {
    // Prefix picks the config: "encryption" tests get audio and video encryption plus SRTP,
    // "earMonitor" tests get low-latency recording, and every other test gets null.
    String test = name.getMethodName();
    if (test.startsWith("encryption")) {
      return RCRTCConfig.Builder.create()
          .enableAudioEncryption(true).enableVideoEncryption(true).enableSRTP(true).build();
    }
    if (test.startsWith("earMonitor")) {
      // The ear monitor is picked when the engine makes the mic stream, so the maker is set first.
      if (test.contains("Vivo")) {
        ShadowBuild.setManufacturer("vivo");
      } else if (test.contains("Huawei")) {
        ShadowBuild.setManufacturer("HUAWEI");
      }
      // Vivo and Huawei tests also need low-latency recording;
      // noEarMonitorWithoutLowLatencyRecording expects no monitor at all without it.
      return RCRTCConfig.Builder.create().enableLowLatencyRecording(true).build();
    }
    return null;
  }

  /**
   * The shadow extractor finds a file's media by the file's text: "tone" is a 300 ms clip of
   * 48 kHz mono 16-bit PCM (a pass-through codec decodes it), "text" has no audio track.
   */
  @Before
  public void setUpMedia() {
    // Maps a descriptor to up to 4 bytes read at the offset, as UTF-8; "tone" and "text" are
    // exactly 4 bytes, so a file written by file() maps to its own content.
    DataSource.setFileDescriptorTransform((fd, offset) -> {
      try {
        ByteBuffer head = ByteBuffer.allocate(4);
        // The positional read leaves the channel position alone; head.position() gives the byte
        // count, so a shorter file yields a shorter string.
        new FileInputStream(fd).getChannel().read(head, offset);
        return new String(head.array(), 0, head.position(), "UTF-8");
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
    // The codec callback copies input to output, so decoded PCM equals the track bytes; 1920 bytes
    // is 10 ms of 48 kHz stereo or 20 ms of mono 16-bit audio.
    ShadowMediaCodec.addDecoder("audio/x-test", new ShadowMediaCodec.CodecConfig(1920, 1920, (in, out) -> out.put(in)));
    MediaFormat tone = MediaFormat.createAudioFormat("audio/x-test", 48000, 1);
    // KEY_DURATION is in microseconds: 300_000 µs is the 300 ms that getDurationMillis is expected
    // to return.
    tone.setLong(MediaFormat.KEY_DURATION, 300_000L);
    // 48000 samples/s × 0.3 s = 14400 samples × 2 bytes = 28800 bytes, in the same native order
    // that samples() and the listener use.
    ByteBuffer pcm = ByteBuffer.allocate(28800).order(ByteOrder.nativeOrder());
    while (pcm.hasRemaining()) {
      pcm.putShort(TONE);
    }
    // Keyed by the DataSource for "tone", the same string the descriptor transform returns for a
    // file holding that text.
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("tone"), tone, pcm.array());
    // Has a text MIME and no audio, so startMixFailsOnMissingOrUnsupportedFiles can check a file
    // with no usable audio.
    MediaFormat text = new MediaFormat();
    text.setString(MediaFormat.KEY_MIME, "text/plain");
    ShadowMediaExtractor.addTrack(DataSource.toDataSource("text"), text, new byte[16]);
  }

  private String file(String content) throws Exception {
    // createTempFile needs a prefix of at least 3 characters, which "tone" and "text" meet; the
    // content serves both as the prefix and as the text the extractor matches.
    File f = File.createTempFile(content, ".bin", context.getCacheDir());
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    return f.getPath();
  }

  /** Joins room1 and publishes the default mic, recording the first sample of each sent frame. */
  private RCRTCRoom sendMic() throws Exception {
    RCRTCRoom room = join("room1");
    // The cast reaches registerAudioBufferListener; the listener reads with getShort(0), an
    // absolute index, through a native-order duplicate, so the stream's own buffer is untouched
    // and the short matches how samples() wrote it.
    RCMicOutputStreamImpl mic = (RCMicOutputStreamImpl) RCRTCEngine.getInstance().getDefaultAudioStream();
    mic.registerAudioBufferListener((buffer, size, rate, channels, bytes) ->
        sent.add(buffer.duplicate().order(ByteOrder.nativeOrder()).getShort(0)));
    Result<Void> pub = new Result<>();
    // The listener is in place before publishing, so no sent frame goes unrecorded.
    room.getLocalUser().publishStream(mic, pub.plain());
    pub.success();
    return room;
  }

  /** Makes the microphone capture a steady MIC level (through the app's audio data listener). */
  private void micLevel() {
    // The listener's return value becomes the captured frame: for a 1920-byte frame, 960 samples
    // of 500.
    engine.getDefaultAudioStream().setAudioDataListener(frame -> samples(frame.getLength(), MIC));
  }

  private static byte[] samples(int bytes, short value) {
    // bytes must be even: with one byte left, putShort throws BufferOverflowException.
    ByteBuffer b = ByteBuffer.allocate(bytes).order(ByteOrder.nativeOrder());
    while (b.hasRemaining()) {
      b.putShort(value);
    }
    return b.array();
  }

  private interface Action {
    /**
     * Unlike Runnable, it lets the lambdas throw checked exceptions, such as those from file() or
     * the effect calls.
     */
    void run() throws Exception;
  }

  /** Runs the action, then waits until a frame sent after it starts with the value. */
  private void sends(short value, Action action) throws Exception {
    // Cleared before the action, so a match must come from a frame recorded after this point.
    sent.clear();
    action.run();
    // Needs only one frame with the value; the other frames may hold anything.
    waitUntil(() -> sent.contains(value));
  }

  private int count(short value) {
    // A synchronized list must be locked by hand while it is iterated; Collections.frequency
    // iterates, whereas contains in the waits is locked by the list itself.
    synchronized (sent) {
      return Collections.frequency(sent, value);
    }
  }

  private static <T> List<T> list() {
    // The effect and mixer callbacks may add to these lists from another thread while the test
    // reads them.
    return Collections.synchronizedList(new ArrayList<T>());
  }

  // ---------------------------------------------------------------- audio effects

  @Test
  public void effectIsMixedIntoTheSentMicAudio() throws Exception {
    sendMic();
    IAudioEffectManager effects = RCRTCEngine.getInstance().getAudioEffectManager();
    List<Integer> loaded = list();
    List<Integer> finished = list();
    // The observer goes in before any play, so the finish report for effect 7 cannot be missed.
    assertEquals(0, effects.registerStateObserver(finished::add));
    // The call returns 0 at once; the load result, 0 here, comes later through the callback.
    assertEquals(0, effects.preloadEffect(file("tone"), 7, loaded::add));
    waitUntil(() -> !loaded.isEmpty());
    assertEquals(Arrays.asList(0), loaded);
    // One play at volume 100; with the mic silent, the clip's 1000 reaches the sent frames
    // unchanged.
    sends(TONE, () -> assertEquals(0, effects.playEffect(7, 1, 100)));
    waitUntil(() -> finished.contains(7));
    // The whole 300 ms clip went out, 10 ms a frame.
    assertTrue(count(TONE) >= 30);
    // After the finish report the mic is silent again, so a frame starting with 0 must follow.
    sends((short) 0, () -> { });
  }

  /** Loop count is the number of plays; pause holds the effect, resume and stop as the codes say. */
  @Test
  public void effectLoopsPauseResumeAndStop() throws Exception {
    sendMic();
    IAudioEffectManager effects = RCRTCEngine.getInstance().getAudioEffectManager();
    List<Integer> loaded = list();
    List<Integer> finished = list();
    effects.registerStateObserver(finished::add);
    effects.preloadEffect(file("tone"), 1, loaded::add);
    waitUntil(() -> loaded.contains(0));
    // Cleared by hand rather than through sends(), because the count below needs every frame of
    // both plays.
    sent.clear();
    assertEquals(0, effects.playEffect(1, 2, 100));
    // Playing an effect that is already playing returns -1; the count below shows it does not add
    // a play.
    assertEquals(-1, effects.playEffect(1, 1, 100));
    waitUntil(() -> finished.contains(1));
    // 300 ms twice, in 10 ms frames (the frame after the end repeats the last chunk).
    int frames = count(TONE);
    // 2 plays × 300 ms / 10 ms = 60 frames, plus at most one repeated last chunk.
    assertTrue("tone frames " + frames, frames >= 60 && frames <= 61);

    finished.clear();
    // Loop count -1 never ends on its own, so only stopAllEffects below can finish it.
    sends(TONE, () -> assertEquals(0, effects.playEffect(1, -1, 100)));
    // Resume is refused while the effect is playing rather than paused.
    assertEquals(-1, effects.resumeEffect(1));
    assertEquals(0, effects.pauseAllEffects());
    // Each sends() clears first, so the second wait needs another silent frame that arrives after
    // the first wait ends.
    sends((short) 0, () -> { });
    sends((short) 0, () -> { });
    // Resume succeeds now that the effect is paused.
    assertEquals(0, effects.resumeEffect(1));
    sends(TONE, () -> { });
    assertEquals(0, effects.stopAllEffects());
    waitUntil(() -> finished.contains(1));
    sends((short) 0, () -> { });
    // finished was cleared before the endless play, so exactly one report means the stop gave a
    // single finish.
    assertTrue(finished.size() == 1);
  }

  /** A missing file fails its load; unknown ids, taken ids and unregistered observers give -1. */
  @Test
  public void effectErrorCodes() throws Exception {
    IAudioEffectManager effects = RCRTCEngine.getInstance().getAudioEffectManager();
    List<Integer> loaded = list();
    // A missing path still returns 0; the failure arrives as -1 in the load callback.
    assertEquals(0, effects.preloadEffect("/no/such/effect.mp3", 1, loaded::add));
    waitUntil(() -> !loaded.isEmpty());
    assertEquals(Arrays.asList(-1), loaded);
    // A failed load leaves nothing to play, yet id 1 stays taken: preloading it again gives -1
    // until unloadEffect(1) frees it.
    assertEquals(-1, effects.playEffect(1, 1, 100));
    assertEquals(-1, effects.preloadEffect(file("tone"), 1, loaded::add));
    assertEquals(0, effects.unloadEffect(1));
    loaded.clear();
    assertEquals(0, effects.preloadEffect(file("tone"), 1, loaded::add));
    waitUntil(() -> !loaded.isEmpty());
    assertEquals(Arrays.asList(0), loaded);

    // Id 9 was never loaded, so every per-id call gives -1, getEffectVolume included.
    assertEquals(-1, effects.playEffect(9, 1, 100));
    assertEquals(-1, effects.pauseEffect(9));
    assertEquals(-1, effects.resumeEffect(9));
    assertEquals(-1, effects.stopEffect(9));
    assertEquals(-1, effects.unloadEffect(9));
    assertEquals(-1, effects.setEffectVolume(9, 50));
    assertEquals(-1, effects.getEffectVolume(9));
    IAudioEffectManager.IStateObserver observer = id -> { };
    // An observer must be registered exactly once: unregistering an unknown one and registering
    // one twice each give -1.
    assertEquals(-1, effects.unregisterStateObserver(observer));
    assertEquals(0, effects.registerStateObserver(observer));
    assertEquals(-1, effects.registerStateObserver(observer));
    assertEquals(0, effects.unregisterStateObserver(observer));

    // Out-of-range volumes are expected to be clamped, not rejected: 150 reads back as 100 and -5
    // as 0, and both setters return 0.
    assertEquals(0, effects.setEffectVolume(1, 150));
    assertEquals(100, effects.getEffectVolume(1));
    assertEquals(0, effects.setEffectsVolume(-5));
    assertEquals(0, effects.getEffectsVolume());

    // Unloading all keeps the ids taken.
    assertEquals(0, effects.unloadAllEffects());
    assertEquals(-1, effects.preloadEffect(file("tone"), 1, loaded::add));
  }

  // ---------------------------------------------------------------- audio mixing

  @Test
  public void mixChangesTheSentMicAudioAndReportsStates() throws Exception {
    sendMic();
    micLevel();
    RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    List<RCRTCAudioMixer.MixingState> states = list();
    // Three starts give six states: each new start ends the previous mix with STOPPED, and the
    // last mix, with loopCount 1, stops at the end of the clip.
    mixer.setAudioMixingStateChangeListener(states::add);
    String tone = file("tone");
    // Read from the file alone, before any mix starts.
    assertEquals(300, mixer.getDurationMillis(tone));
    // MIX adds the file to the mic (500 + 1000 less the soft-clip term), REPLACE puts it instead
    // of the mic, NONE leaves the mic alone.
    sends((short) 1493, () -> assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.MIX, true, -1)));
    // With a mix running, the no-argument form reports that file's 300 ms; with none running it
    // gives 0, as the failure test shows.
    assertEquals(300, mixer.getDurationMillis());
    sends(TONE, () -> assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.REPLACE, true, -1)));
    sends(MIC, () -> assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.NONE, true, 1)));
    // Cleared while the NONE mix plays, so any TONE or 1493 frame recorded from here would mean
    // the file reached the sent audio.
    sent.clear();
    waitUntil(() -> states.size() == 6);
    assertEquals(0, count(TONE) + count((short) 1493));
    assertEquals(Arrays.asList(RCRTCAudioMixer.MixingState.PLAY, RCRTCAudioMixer.MixingState.STOPPED,
        RCRTCAudioMixer.MixingState.PLAY, RCRTCAudioMixer.MixingState.STOPPED,
        RCRTCAudioMixer.MixingState.PLAY, RCRTCAudioMixer.MixingState.STOPPED), states);
  }

  /** Pause holds the position, seek moves it, resume and stop. */
  @Test
  public void mixPauseSeekResumeStop() throws Exception {
    sendMic();
    micLevel();
    RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    List<RCRTCAudioMixer.MixingState> states = list();
    mixer.setAudioMixingStateChangeListener(states::add);
    String tone = file("tone");
    sends(TONE, () -> assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.REPLACE, true, -1)));
    // After the pause, the mic's own 500 comes back in the sent frames.
    sends(MIC, mixer::pause);
    float paused = mixer.getCurrentPosition();
    sends(MIC, () -> { });
    assertEquals(paused, mixer.getCurrentPosition(), 0.01f);
    // seekTo while paused moves the position at once, before any frame plays.
    mixer.seekTo(250f);
    assertEquals(250f, mixer.getCurrentPosition(), 0.01f);
    // Resuming from 250 plays the rest of the clip, so TONE frames return.
    sends(TONE, mixer::resume);
    sends(MIC, mixer::stop);
    // stop puts the position back to 0.
    assertEquals(0f, mixer.getCurrentPosition(), 0.01f);
    // Resume reports PLAY again, and the seek adds no state of its own.
    waitUntil(() -> states.size() == 4);
    assertEquals(Arrays.asList(RCRTCAudioMixer.MixingState.PLAY, RCRTCAudioMixer.MixingState.PAUSED,
        RCRTCAudioMixer.MixingState.PLAY, RCRTCAudioMixer.MixingState.STOPPED), states);
  }

  /** loopCount is the number of plays; publish false keeps the file out of the sent audio. */
  @Test
  public void mixLoopCountAndPublish() throws Exception {
    sendMic();
    micLevel();
    RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    List<RCRTCAudioMixer.MixingState> states = list();
    mixer.setAudioMixingStateChangeListener(states::add);
    String tone = file("tone");
    // Cleared by hand because the count must cover both plays.
    sent.clear();
    // loopCount 2 plays the file twice and then stops by itself, which gives the STOPPED waited
    // for.
    assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.REPLACE, true, 2));
    waitUntil(() -> states.contains(RCRTCAudioMixer.MixingState.STOPPED));
    int frames = count(TONE);
    // 300 ms twice; a stalled mic lets the mixer's clock take a few chunks.
    assertTrue("tone frames " + frames, frames >= 45 && frames <= 60);

    states.clear();
    sent.clear();
    // With publish false the mix still runs to STOPPED, but no sent frame may carry TONE.
    assertTrue(mixer.startMix(tone, RCRTCAudioMixer.Mode.REPLACE, false, 1));
    waitUntil(() -> states.contains(RCRTCAudioMixer.MixingState.STOPPED));
    assertEquals(0, count(TONE));
  }

  /** App PCM written with REPLACE (10 ms stereo chunks) replaces the mic, at the mixing volume. */
  @Test
  public void mixWritesAppPcmAtTheMixingVolume() throws Exception {
    sendMic();
    micLevel();
    RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    // Volume 50 halves each written sample: 2000 becomes the 1000 waited for.
    mixer.setMixingVolume(50);
    try {
      // 1920 bytes of 16-bit stereo = 480 frames = 10 ms at 48 kHz.
      byte[] chunk = samples(1920, (short) 2000);
      sends((short) 1000, () -> {
        for (int i = 0; i < 20; i++) {
          // Twenty chunks make 200 ms, and the i * 10 values step by the 10 ms each chunk lasts.
          mixer.write(chunk, 2, 48000, chunk.length, i * 10, RCRTCAudioMixer.Mode.REPLACE);
        }
      });
    } finally {
      // The mixer is one per process.
      mixer.setMixingVolume(100);
    }
  }

  @Test
  public void startMixFailsOnMissingOrUnsupportedFiles() throws Exception {
    RCRTCAudioMixer mixer = RCRTCAudioMixer.getInstance();
    // A missing path, a file whose only track is text/plain and an empty path each give false
    // rather than an exception.
    assertFalse(mixer.startMix("/no/such/music.mp3", RCRTCAudioMixer.Mode.MIX, true, 1));
    assertFalse(mixer.startMix(file("text"), RCRTCAudioMixer.Mode.MIX, true, 1));
    assertFalse(mixer.startMix("", RCRTCAudioMixer.Mode.MIX, true, 1));
    // A missing file's duration is -1; with no mix running, the no-argument form gives 0.
    assertEquals(-1, mixer.getDurationMillis("/no/such/music.mp3"));
    assertEquals(0, mixer.getDurationMillis());
  }

  // ---------------------------------------------------------------- ear monitoring

  @Test
  public void earMonitorTurnsTheDeviceEchoOnAndOff() throws Exception {
    sendMic();
    CustomAudioDeviceModule adm = deviceModule();
    engine.getDefaultAudioStream().enableEarMonitoring(true);
    // field() reads the module's private echo flag; the cast to Object selects
    // assertEquals(Object, Object), so the boxed values are compared with equals.
    assertEquals(true, (Object) field(adm, "echo"));
    engine.getDefaultAudioStream().enableEarMonitoring(false);
    assertEquals(false, (Object) field(adm, "echo"));
  }

  /** The vendor monitors go by Build.MANUFACTURER (set in config()); the device echo stays off. */
  @Test
  public void earMonitorVivoUsesTheKtvHelper() throws Exception {
    VivoKTVHelper ktv = VivoKTVHelper.getInstance(context);
    engine.getDefaultAudioStream().enableEarMonitoring(true);
    assertEquals(true, (Object) field(ktv, "open"));
    // playFeedback must read 1 while monitoring; after turning off, only open is checked.
    assertEquals(1, (Object) field(ktv, "playFeedback"));
    assertEquals(false, (Object) field(deviceModule(), "echo"));
    engine.getDefaultAudioStream().enableEarMonitoring(false);
    assertEquals(false, (Object) field(ktv, "open"));
  }

  @Test
  public void earMonitorHuaweiUsesTheAudioKit() throws Exception {
    // Walks from the default mic stream's mEarMonitorManager to its earMonitor; turning on must
    // set both its own enabled flag and that of its feature.
    Object monitor = field(field(engine.mDefaultAudioStream, "mEarMonitorManager"), "earMonitor");
    engine.getDefaultAudioStream().enableEarMonitoring(true);
    assertEquals(true, (Object) field(monitor, "enabled"));
    assertEquals(true, (Object) field(field(monitor, "feature"), "enabled"));
    assertEquals(false, (Object) field(deviceModule(), "echo"));
    engine.getDefaultAudioStream().enableEarMonitoring(false);
    // Turning off is checked on feature.enabled only.
    assertEquals(false, (Object) field(field(monitor, "feature"), "enabled"));
  }

  /** Without low-latency recording there is no ear monitor. */
  @Test
  public void noEarMonitorWithoutLowLatencyRecording() throws Exception {
    // This test's name has no earMonitor prefix, so config() returned null and low-latency
    // recording is off.
    engine.getDefaultAudioStream().enableEarMonitoring(true);
    assertEquals(false, (Object) field(deviceModule(), "echo"));
  }

  // ---------------------------------------------------------------- encryption, SRTP

  @Test
  public void encryptionBindsCryptorsAndSrtpTurnsDtlsOn() throws Exception {
    // Encryption and SRTP are on here, from config()'s "encryption" prefix.
    PeerConnection pc = publishAndSubscribe();
    // Senders are cached by user id, stream tag and media kind, e.g. USER + "_RongCloudRTC_audio".
    Map<String, RtpSender> senders = field(holder(), "cachedRtpSenders");
    assertTrue(field(senders.get(USER + "_RongCloudRTC_audio"), "frameEncryptor") instanceof CustomAudioFrameEncryptor);
    assertTrue(field(senders.get(USER + "_RongCloudRTC_video"), "frameEncryptor") instanceof CustomVideoFrameEncryptor);
    List<Class<?>> decryptors = decryptors(pc);
    // Each of the two receivers must carry a decryptor of its media kind, listed in the receivers
    // map's iteration order.
    assertEquals(Arrays.asList(CustomAudioFrameDecryptor.class, CustomVideoFrameDecryptor.class), decryptors);
    SessionDescription offer = field(pc, "localDescription");
    // UDP/TLS/RTP/SAVPF and a=fingerprint are the SDP marks of DTLS-SRTP in the local offer.
    assertTrue(offer.description.contains("UDP/TLS/RTP/SAVPF"));
    assertTrue(offer.description.contains("a=fingerprint"));
  }

  @Test
  public void plainConfigBindsNoCryptorsAndKeepsDtlsOff() throws Exception {
    PeerConnection pc = publishAndSubscribe();
    Map<String, RtpSender> senders = field(holder(), "cachedRtpSenders");
    // With the default config the sender cache stays empty and neither receiver has a decryptor.
    assertTrue(senders.isEmpty());
    assertEquals(Arrays.<Class<?>>asList(null, null), decryptors(pc));
    SessionDescription offer = field(pc, "localDescription");
    // Neither DTLS mark may appear in the offer.
    assertFalse(offer.description.contains("SAVPF"));
    assertFalse(offer.description.contains("a=fingerprint"));
  }

  /** B publishes audio and video in room1; A joins, publishes its defaults and subscribes B. */
  private PeerConnection publishAndSubscribe() throws Exception {
    // userB publishes before userA joins, so getRemoteUser("userB") already has streams when the
    // subscribe call runs.
    ImPeer b = ImPeer.connect("userB");
    b.joinRoom("room1");
    b.publish("room1", "RongCloudRTC", 0, 1);
    RCRTCRoom room = join("room1");
    Result<Void> pub = new Result<>();
    room.getLocalUser().publishDefaultStreams(pub.plain());
    pub.success();
    Result<Void> sub = new Result<>();
    room.getLocalUser().subscribeStreams(room.getRemoteUser("userB").getStreams(), sub.plain());
    sub.success();
    // The connection is read from the same holder whose cachedRtpSenders the tests inspect.
    return field(holder(), "mConnection");
  }

  /** The decryptor class bound to each receiver, in receiver order (null for none). */
  private static List<Class<?>> decryptors(PeerConnection pc) throws Exception {
    Map<String, RtpReceiver> receivers = field(pc, "receivers");
    List<Class<?>> result = new ArrayList<>();
    for (RtpReceiver r : receivers.values()) {
      Object d = field(r, "frameDecryptor");
      // A receiver with no decryptor adds null, so the plain config gives [null, null].
      result.add(d == null ? null : d.getClass());
    }
    return result;
  }

  // ---------------------------------------------------------------- helpers

  private Object holder() throws Exception {
    // Reaches the connection holder through engine.mRTCCore, then mPubSubManager, then
    // mRTCConnection.
    return field(field(engine.mRTCCore, "mPubSubManager"), "mRTCConnection");
  }

  private CustomAudioDeviceModule deviceModule() throws Exception {
    Object manager = field(engine.mDefaultAudioStream, "mAudioDeviceManager");
    // The cast to CustomAudioDeviceModule gives the ear tests the module whose echo field they
    // read.
    return (CustomAudioDeviceModule) ((cn.rongcloud.rtc.module.AudioDeviceManager) manager).getAudioDeviceModule();
  }

  @SuppressWarnings("unchecked")
  private static <T> T field(Object target, String fieldName) throws Exception {
    // getDeclaredField sees only one class's own fields, so the loop climbs the superclasses; the
    // first match wins, so a subclass field hides a superclass field of the same name.
    for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
      try {
        Field f = c.getDeclaredField(fieldName);
        // Needed to read private fields.
        f.setAccessible(true);
        // The cast is unchecked: a wrong T fails with ClassCastException at the caller, not here.
        return (T) f.get(target);
      } catch (NoSuchFieldException e) {
        // up
      }
    }
    // Reached only when no class up to Object declares the name.
    throw new NoSuchFieldException(fieldName);
  }
}
