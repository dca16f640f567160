package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import cn.rongcloud.rtc.api.RCRTCConfig;
import cn.rongcloud.rtc.api.RCRTCEngine;
import cn.rongcloud.rtc.api.RCRTCRoom;
import cn.rongcloud.rtc.api.callback.IRCRTCResultCallback;
import cn.rongcloud.rtc.api.callback.IRCRTCResultDataCallback;
import cn.rongcloud.rtc.base.RTCErrorCode;
import cn.rongcloud.rtc.stubs.mediaserver.MediaServerStandIn;
import io.rong.imlib.RongCoreClient;
import io.rong.imlib.stub.ImServer;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host and the app for the job tests: the media-server stand-in on 127.0.0.1, the IM
 * stand-in (which loads the plug-in) with user {@link #USER} connected, and the engine inited.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestBase {

  protected static final String USER = "userA";

  static {
    // Each test starts a media server on the port of the one before (the engine reads the
    // navigation once per process): a pooled connection to the stopped one must not be reused.
    System.setProperty("http.keepAlive", "false");
  }

  protected Context context;
  protected MediaServerStandIn media;
  protected RTCEngineImpl engine;

  /** The config that {@link #setUpEngine} inits with; null takes the defaults. */
  protected RCRTCConfig config() {
    return null;
  }

  @Before
  public void setUpEngine() throws Exception {
    context = RuntimeEnvironment.getApplication();
    ImServer.getInstance().reset();
    media = new MediaServerStandIn().start();
    ImServer.getInstance().setMediaServer(media.getHostAndPort());
    RongCoreClient.init(context, "testAppKey");
    RongCoreClient.connect(ImServer.getInstance().issueToken(USER), null);
    // Cast so tests can reach engine internals such as the states and the handler.
    engine = (RTCEngineImpl) RCRTCEngine.getInstance();
    engine.init(context, config());
    // init completes asynchronously; tests start only once the engine is idle.
    waitState(engine.mIdleState);
  }

  @After
  public void tearDownEngine() throws Exception {
    // The engine is torn down and waited for before logout and before the media server stops under
    // it.
    engine.unInit();
    waitState(engine.mUnInitState);
    RongCoreClient.getInstance().logout();
    media.stop();
  }

  protected void waitState(final AbstractBaseState state) throws Exception {
    waitUntil(new Callable<Boolean>() {
      @Override
      public Boolean call() {
        return engine.getCurrentState() == state;
      }
    });
  }

  /** Polls the condition for up to 10 s. */
  protected static void waitUntil(Callable<Boolean> condition) throws Exception {
    // 200 polls × 50 ms = 10 s. The last call after the loop fails with a message, and exceptions
    // thrown by the condition propagate.
    for (int i = 0; i < 200; i++) {
      if (Boolean.TRUE.equals(condition.call())) {
        return;
      }
      Thread.sleep(50);
    }
    assertTrue("condition not met in 10 s", condition.call());
  }

  protected RCRTCRoom join(String roomId) throws Exception {
    Result<RCRTCRoom> r = new Result<>();
    engine.joinRoom(roomId, r.data());
    return r.success();
  }

  /** One callback's answer: the data, "ok" for a plain success, or the error code. */
  protected static class Result<T> {
    private final CountDownLatch latch = new CountDownLatch(1);
    /**
     * Written on callback threads and read by the test thread; the latch also orders the write
     * before the read.
     */
    private volatile Object value;
    private volatile RTCErrorCode error;

    public IRCRTCResultCallback plain() {
      return new IRCRTCResultCallback() {
        @Override
        public void onSuccess() {
          // A non-null marker for a plain success. success() casts it to T, so callers of a
          // Result<Void> must ignore the returned value.
          value = "ok";
          latch.countDown();
        }

        @Override
        public void onFailed(RTCErrorCode code) {
          error = code;
          latch.countDown();
        }
      };
    }

    public IRCRTCResultDataCallback<T> data() {
      return new IRCRTCResultDataCallback<T>() {
        @Override
        public void onSuccess(T data) {
          value = data;
          latch.countDown();
        }

        @Override
        public void onFailed(RTCErrorCode code) {
          error = code;
          latch.countDown();
        }
      };
    }

    /** Waits for the answer and returns the error code, failing on a success. */
    public RTCErrorCode error() throws InterruptedException {
      assertTrue("no answer in 10 s", latch.await(10, TimeUnit.SECONDS));
      // Fails if the call succeeded, naming what it returned.
      assertTrue("expected a failure, got " + value, error != null);
      return error;
    }

    /** Waits for the answer and returns the data, failing on an error. */
    @SuppressWarnings("unchecked")
    public T success() throws InterruptedException {
      assertTrue("no answer in 10 s", latch.await(10, TimeUnit.SECONDS));
      // Fails if the call reported an error, naming the code.
      assertTrue("failed: " + error, error == null);
      return (T) value;
    }
  }
}
