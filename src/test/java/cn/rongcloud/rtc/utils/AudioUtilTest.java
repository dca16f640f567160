/*
 * Checks AudioUtil.mixAsShort, which mixes a source PCM buffer into a destination buffer in place,
 * reading both as native-order 16-bit samples. The helpers build and read buffers in the same
 * order, so the test's samples line up with the mixer's.
 */
package cn.rongcloud.rtc.utils;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;

/** The mixing rule that the audio mixer uses on each captured buffer. */
public class AudioUtilTest {

    private static byte[] pcm(short... samples) {
        // Two bytes per sample, in native order to match what sample() reads back.
        ByteBuffer b = ByteBuffer.allocate(samples.length * 2).order(ByteOrder.nativeOrder());
        for (short s : samples) {
            b.putShort(s);
        }
        return b.array();
    }

    private static short sample(ByteBuffer b, int i) {
        // Absolute read at byte offset i*2, so the buffer's position is left unchanged.
        return b.order(ByteOrder.nativeOrder()).getShort(i * 2);
    }

    @Test
    public void mixAsShortSoftensSameSignSumsAndClamps() {
        ByteBuffer dest = ByteBuffer.wrap(pcm((short) 1000, (short) 30000, (short) -30000, (short) 0));
        AudioUtil.mixAsShort(pcm((short) 1000, (short) 30000, (short) -30000, (short) 123), dest);
        // Same-sign sum softened by the product shifted down 16 bits: 2000 - (1000000 >> 16) =
        // 2000 - 15 = 1985.
        assertEquals(2000 - ((1000 * 1000) >> 16), sample(dest, 0));
        // 60000 exceeds the short range, so it is expected to clamp to 32767.
        assertEquals(32767, sample(dest, 1));
        assertEquals(-32768, sample(dest, 2));
        // With a zero destination sample the product term is zero, so the source sample passes
        // through.
        assertEquals(123, sample(dest, 3));
    }
}
