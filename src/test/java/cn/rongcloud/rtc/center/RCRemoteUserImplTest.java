/*
 * Checks RCRemoteUserImpl.parseRemoteUsers, which turns a member's uris JSON into a remote user's
 * input streams.
 */
package cn.rongcloud.rtc.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.rongcloud.rtc.api.stream.RCRTCVideoInputStream;
import cn.rongcloud.rtc.base.RCRTCMediaType;
import cn.rongcloud.rtc.base.RCRTCResourceState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** How a member's "uris" (join result) become a remote user's input streams. */
@RunWith(RobolectricTestRunner.class)
public class RCRemoteUserImplTest {

  @Test
  public void parseRemoteUsersMapsTypeAndStateSkipsDataAndStopsAtABrokenEntry() {
    // The audio (state 1) and video (state 0) entries are kept and the data entry (mediaType 2) is
    // skipped. The screen entry has no uri, and the "late" entry after it is not kept either,
    // which leaves 2 streams.
    String uris = "["
        + "{\"msid\":\"u_RongCloudRTC\",\"tag\":\"RongCloudRTC\",\"mediaType\":0,\"uri\":\"a\",\"state\":1},"
        + "{\"msid\":\"u_RongCloudRTC\",\"tag\":\"RongCloudRTC\",\"mediaType\":1,\"uri\":\"v\",\"state\":0},"
        + "{\"msid\":\"u_data\",\"tag\":\"data\",\"mediaType\":2,\"uri\":\"d\",\"state\":1},"
        + "{\"msid\":\"u_screen\",\"tag\":\"screen\",\"mediaType\":1,\"state\":1},"
        + "{\"msid\":\"u_late\",\"tag\":\"late\",\"mediaType\":0,\"uri\":\"l\",\"state\":1}]";
    RCRemoteUserImpl user = RCRemoteUserImpl.parseRemoteUsers("u", uris);
    assertEquals(2, user.getStreams().size());
    // A state of 1 maps to NORMAL and a state of 0 to DISABLED.
    assertEquals(RCRTCResourceState.NORMAL,
        user.getStream("RongCloudRTC", RCRTCMediaType.AUDIO).getResourceState());
    assertEquals(RCRTCResourceState.DISABLED,
        user.getStream("RongCloudRTC", RCRTCMediaType.VIDEO).getResourceState());
    assertTrue(user.getStream("RongCloudRTC", RCRTCMediaType.VIDEO) instanceof RCRTCVideoInputStream);
    // Text that is not JSON gives a user with no streams, not an exception.
    assertTrue(RCRemoteUserImpl.parseRemoteUsers("u", "not json").getStreams().isEmpty());
  }
}
