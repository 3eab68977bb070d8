/*
 * Checks framing on plain byte arrays, without sockets or USB. TerminalSocket.frameLength gives 0
 * while a frame is incomplete, the frame's length once it is complete, and throws a Failure with a
 * code for bad or oversized data. noiseLength counts the leading bytes to skip before a frame.
 * ScaleUsb.complete cuts a reply out of the received bytes as a Frame describes, or gives null
 * while it is not yet complete.
 */
package com.drasalia.pos;

import static org.junit.Assert.*;

import org.junit.Test;

/** Where a frame ends in what a terminal or a scale sent. */
public class FramingTest {

    private static byte[] b(int... bytes) {
        byte[] raw = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) raw[i] = (byte) bytes[i];
        return raw;
    }

    /**
     * The whole array counts as filled.
     */
    private static int length(String framing, int... bytes) throws TerminalSocket.Failure {
        return TerminalSocket.frameLength(b(bytes), bytes.length, framing);
    }

    /**
     * Gives the failure code, or null when frameLength accepts the bytes.
     */
    private static String failure(String framing, byte[] bytes) {
        try {
            TerminalSocket.frameLength(bytes, bytes.length, framing);
            return null;
        } catch (TerminalSocket.Failure failure) {
            return failure.code;
        }
    }

    @Test
    public void frameLengthPerFraming() throws Exception {
        // A zvt header with no length byte is still incomplete.
        assertEquals(0, length("zvt", 0x80, 0x00));
        // Length byte 2 after the two-byte header gives 3 + 2 = 5; the extra 9 is left for the
        // next frame.
        assertEquals(5, length("zvt", 0x80, 0x00, 0x02, 1, 2, 9));
        assertEquals(0, length("zvt", 0x06, 0x1e, 0xff, 0x02, 0x00, 1));
        // With 0xff in the length position, the next two bytes (0x02, 0x00) give length 2, so the
        // frame is 5 + 2 = 7 bytes.
        assertEquals(7, length("zvt", 0x06, 0x1e, 0xff, 0x02, 0x00, 1, 2));
        assertEquals(0, length("len4", 0, 0, 0, 2, 1));
        // Four length bytes saying 2, plus 2 data bytes, make 6.
        assertEquals(6, length("len4", 0, 0, 0, 2, 1, 2, 3));
        // The frame ends at ETX, and the following STX is left over.
        assertEquals(3, length("stx", 2, 65, 3, 2));
        assertEquals(0, length("stx", 2, 65));
        // A single 0x15 byte is a whole ecreft frame.
        assertEquals(1, length("ecreft", 0x15, 2));
        // ecreft needs one more byte after ETX, so 2, 65, 3 is incomplete while the same with 0x41
        // makes 4.
        assertEquals(0, length("ecreft", 2, 65, 3));
        assertEquals(4, length("ecreft", 2, 65, 3, 0x41, 2));
        assertEquals(3, length("raw", 9, 8, 7));
    }

    @Test
    public void malformedAndOversizedFramesFail() {
        // stx data that does not begin with 2 is garbage.
        assertEquals("frame_garbage", failure("stx", b(65, 2, 3)));
        assertEquals("frame_garbage", failure("ecreft", b(65)));
        // A 4-byte length of 0x7f000000 is over the limit before any data arrives.
        assertEquals("frame_too_long", failure("len4", b(0x7f, 0, 0, 0)));
        assertEquals("frame_too_long", failure("stx", withStart(100_001)));
        assertEquals("frame_too_long", failure("ecreft", withStart(100_001)));
        // Together with the lines above, this puts the limit at 100 000 bytes: that many without
        // an end is still waiting, one more fails.
        assertNull(failure("stx", withStart(100_000)));
    }

    private static byte[] withStart(int size) {
        byte[] bytes = new byte[size];
        bytes[0] = 2;
        return bytes;
    }

    @Test
    public void noiseBeforeFrameStart() {
        // The same bytes give different noise counts: ecreft skips only the 0, stx skips up to its
        // 2, and zvt skips nothing.
        assertEquals(1, TerminalSocket.noiseLength(b(0, 6, 2), 3, "ecreft"));
        assertEquals(2, TerminalSocket.noiseLength(b(0, 6, 2), 3, "stx"));
        assertEquals(3, TerminalSocket.noiseLength(b(7, 8, 9), 3, "stx"));
        assertEquals(0, TerminalSocket.noiseLength(b(0, 6, 2), 3, "zvt"));
    }

    @Test
    public void scaleReplyCompletes() {
        ScaleUsb.Frame frame = new ScaleUsb.Frame();
        frame.start = 2;
        frame.until = 3;
        // No start byte yet, so nothing is complete.
        assertNull(ScaleUsb.complete(b(9, 9), frame));
        assertNull(ScaleUsb.complete(b(9, 2, 65), frame));
        // Bytes before the start and after the until byte are dropped.
        assertArrayEquals(b(2, 65, 3), ScaleUsb.complete(b(9, 2, 65, 3, 7), frame));
        frame.length = 2;
        // A length of 2 ends the reply before the until byte.
        assertArrayEquals(b(2, 65), ScaleUsb.complete(b(9, 2, 65, 3), frame));
        frame.start = -1;
        frame.length = 0;
        // start -1 means the reply begins at the first byte and runs to the until byte.
        assertArrayEquals(b(9, 3), ScaleUsb.complete(b(9, 3, 4), frame));
        frame.until = -1;
        // With neither an until byte nor a length, the reply never completes.
        assertNull(ScaleUsb.complete(b(9, 3, 4), frame));
    }
}
