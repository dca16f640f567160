/*
 * Checks RTCSDPTools.preferRemoteCodec, which rewrites an SDP string. It moves the preferred
 * codec's payload type to the front of the m-line and adds bandwidth lines after a=mid. It also
 * emits every line with CRLF endings. Robolectric runs the test on the JVM.
 */
package cn.rongcloud.rtc.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rewrite of the media server's SDP before it is applied (publish and subscribe rest on it). */
@RunWith(RobolectricTestRunner.class)
public class RTCSDPToolsTest {

  @Test
  public void preferRemoteCodecPutsH264FirstWithBitratesAndCrlf() {
    // Input uses bare LF endings to show that the output is normalised to CRLF.
    String sdp = "v=0\n"
        + "m=video 9 RTP/AVPF 98 96 97\n"
        + "a=mid:video\n"
        + "a=rtpmap:98 VP8/90000\n"
        + "a=rtpmap:96 H264/90000\n"
        + "a=rtpmap:97 rtx/90000\n";
    // Per the expected text, 1000 becomes b=AS, 300 the x-google-min-bitrate, and 120/240 the
    // rc-tiny min/max lines.
    String out = RTCSDPTools.preferRemoteCodec(sdp, "H264", false, 1000, 300, 120, 240);
    // Payload 96 (H264) moves ahead of 98, and the fmtp line is added only after the H264 rtpmap.
    assertEquals("v=0\r\n"
        + "m=video 9 RTP/AVPF 96 98 97\r\n"
        + "a=mid:video\r\n"
        + "b=AS:1000\r\n"
        + "a=rc-tiny-max-bitrate:240\r\n"
        + "a=rc-tiny-min-bitrate:120\r\n"
        + "a=rtpmap:98 VP8/90000\r\n"
        + "a=rtpmap:96 H264/90000\r\n"
        + "a=fmtp:96 x-google-min-bitrate=300;x-google-start-bitrate=700\r\n"
        + "a=rtpmap:97 rtx/90000\r\n", out);
  }

  @Test
  public void preferRemoteCodecGivesPcmuAtLeast64Kbps() {
    String sdp = "m=audio 9 RTP/AVPF 111 0\r\na=mid:audio\r\na=rtpmap:111 opus/48000/2\r\n"
        + "a=rtpmap:0 PCMU/8000\r\n";
    // Audio flag is set and 32 is requested, but the expected output has b=AS:64 for PCMU and no
    // fmtp line.
    String out = RTCSDPTools.preferRemoteCodec(sdp, "PCMU", true, 32, 0, 0, 0);
    assertEquals("m=audio 9 RTP/AVPF 0 111\r\na=mid:audio\r\nb=AS:64\r\n"
        + "a=rtpmap:111 opus/48000/2\r\na=rtpmap:0 PCMU/8000\r\n", out);
  }
}
