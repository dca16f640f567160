/*
 * Checks the engine right after the base class has inited it, outside any room. Both default
 * streams exist. Leaving a room that was never joined still answers success, while publishing
 * fails with the not-in-room code.
 */
package cn.rongcloud.rtc.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import cn.rongcloud.rtc.api.stream.RCRTCOutputStream;
import cn.rongcloud.rtc.base.RTCErrorCode;
import java.util.Collections;
import org.junit.Test;

public class EngineLifecycleTest extends EngineTestBase {

  @Test
  public void initLeavesUnInitWithDefaultStreams() {
    assertNotNull(engine.getDefaultAudioStream());
    assertNotNull(engine.getDefaultVideoStream());
  }

  @Test
  public void leaveAndRoomCallsOutsideARoom() throws Exception {
    Result<Void> leave = new Result<>();
    // Leave is answered with success even though no room was joined, so success() must not fail
    // here.
    engine.leaveRoom(leave.plain());
    leave.success();

    Result<Void> publish = new Result<>();
    engine.publishStreams(
        Collections.<RCRTCOutputStream>singletonList(engine.getDefaultAudioStream()), publish.plain());
    assertEquals(RTCErrorCode.RongRTCCodeNotInRoom, publish.error());
  }
}
