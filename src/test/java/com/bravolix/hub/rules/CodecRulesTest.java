/*
 * Checks the byte codecs against each other. Every BinaryCodec Writer value must be read back in
 * order by the Reader from the same PacketBuffer cursor. The CRC must follow its zero-residue and
 * chaining rules, and a FrameCodec checksum is checked. PacketFramer must split payloads into
 * frames of at most 20 bytes that its decoder reassembles. Recorder implements Transport by
 * keeping each frame and token it is sent and failing at a chosen count.
 */
package com.bravolix.hub.rules;

import static org.junit.Assert.*;

import com.bravolix.hub.ble.PacketFramer;
import com.bravolix.hub.ble.Transport;
import com.bravolix.hub.util.BinaryCodec.Reader;
import com.bravolix.hub.util.BinaryCodec.Writer;
import com.bravolix.hub.util.CrcCalculator;
import com.bravolix.hub.util.FrameCodec;
import com.bravolix.hub.util.PacketBuffer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Rules of the byte codecs: BinaryCodec on a PacketBuffer, the CRC, and PacketFramer's multi-frame messages. */
public class CodecRulesTest
{
    @Test
    public void everyValueWrittenReadsBackInOrderAndTheStringLayoutIsSizeBytesTerminator()
    {
        PacketBuffer b = new PacketBuffer(200);
        Writer.writeString(b, "hi");
        // The leading byte is 3, one more than the two UTF-8 bytes of "hi", and a zero byte ends
        // the string.
        assertArrayEquals(new byte[] {3, 'h', 'i', 0}, Arrays.copyOf(b.data, 4));
        // utf8Size gives the whole written size, header and terminator included: 4 for "hi".
        assertEquals(Writer.utf8Size("hi"), b.position);
        Writer.writeString(b, "");
        Writer.writeString(b, "Zürich");
        assertEquals(4 + Writer.utf8Size("") + Writer.utf8Size("Zürich"), b.position);
        Writer.writeShort(b, 0xBEEF);
        Writer.writeUnsignedInt(b, 0xCAFEBABEL);
        Writer.writeLong(b, -1234567890123456789L);
        Writer.writeUnsignedLong(b, 0x8000000000000001L);
        Writer.writeFloat(b, -3.25f);
        Writer.writeDouble(b, Math.PI);
        Writer.writeBoolean(b, true);
        Writer.writeByte(b, (byte) -7);
        int written = b.position;

        b.position = 0;
        assertEquals("hi", Reader.readString(b));
        assertEquals("", Reader.readString(b));
        assertEquals("Zürich", Reader.readString(b));
        assertEquals(0xBEEF, Reader.readUnsignedShort(b));
        // 0xCAFEBABE as an int literal is negative, so the value read is narrowed to int and
        // compared in its low 32 bits.
        assertEquals(0xCAFEBABE, (int) Reader.readUnsignedInt(b));
        assertEquals(-1234567890123456789L, Reader.readLong(b));
        // With the top bit set, the unsigned value has no positive long form, so it comes back as
        // the same bit pattern.
        assertEquals(0x8000000000000001L, Reader.readUnsignedLong(b));
        assertEquals(-3.25f, Reader.readFloat(b), 0f);
        assertEquals(Math.PI, Reader.readDouble(b), 0d);
        assertTrue(Reader.readBoolean(b));
        assertEquals(-7, Reader.readByte(b));
        assertEquals(written, b.position);

        // little-endian, and the cursor-free pair agrees with the buffer pair
        byte[] raw = new byte[8];
        assertEquals(8, Writer.encodeLong(raw, 0, 0x0102030405060708L));
        // Little-endian: the lowest byte 0x08 comes first and the highest 0x01 last.
        assertEquals(8, raw[0]);
        assertEquals(1, raw[7]);
        assertEquals(0x0102030405060708L, Reader.decodeLong(raw, 0));
    }

    @Test
    public void crcOfDataFollowedByItsCrcIsZeroAndPiecesChain()
    {
        CrcCalculator crc = new CrcCalculator();
        byte[] data = "123456789 force frame".getBytes();
        int whole = crc.compute(data, 0, data.length);
        assertTrue(whole >= 0 && whole < 256);
        assertNotEquals(whole, crc.compute(data, 0, data.length - 1));

        byte[] withCrc = Arrays.copyOf(data, data.length + 1);
        withCrc[data.length] = (byte) whole;
        // Appending the CRC byte to the data and checksumming again gives 0.
        assertEquals(0, crc.compute(withCrc, 0, withCrc.length));

        int part = crc.compute(data, 0, 5);
        // update continues from a partial result: the first 5 bytes and then the remaining ones
        // give the same CRC as one pass.
        assertEquals(whole, crc.update(part, data, 5, data.length - 5));

        // a frame's checksum covers the 7 copied bytes and the frame number's offset, big-endian
        FrameCodec codec = new FrameCodec();
        byte[] base = {1, 2, 3, 4, 5, 6, 7, 99};
        // The expected input is the first 7 bytes of base, then 0x01 0x02, the part of 25000000 +
        // 0x0102 above 25000000, big-endian; base's eighth byte is left out.
        byte[] frame = {1, 2, 3, 4, 5, 6, 7, 0x01, 0x02};
        assertEquals((byte) crc.compute(frame, 0, 9), codec.encodeFrame(25000000 + 0x0102, base));
    }

    static class Recorder implements Transport
    {
        List<byte[]> sent = new ArrayList<>();
        List<Object> tokens = new ArrayList<>();
        int failAt = -1;

        @Override public void setListener(com.bravolix.hub.ble.Listener l) {}
        @Override public boolean connect() { return true; }
        @Override public boolean isReady() { return true; }

        @Override
        public boolean send(byte[] data, boolean ack, Object token)
        {
            // When failAt equals the count already sent, this frame is refused and not recorded:
            // failAt 1 lets the first frame through.
            if (sent.size() == failAt) return false;
            sent.add(data.clone());
            tokens.add(ack ? token : null);
            return true;
        }
    }

    @Test
    public void multiFrameMessagesReassembleForEveryTailShape()
    {
        // 19: tail only; 31: one exact 17-byte tail; 50: two full continuations and a 2-byte tail; 300: sequences past 15
        for (int len : new int[] {19, 31, 50, 300})
        {
            byte[] payload = new byte[len];
            // Bytes vary with position, so a frame decoded in the wrong place would change the
            // payload.
            for (int i = 0; i < len; i++) payload[i] = (byte) (i * 7 + 1);
            Recorder t = new Recorder();
            Object token = new Object();
            assertTrue(PacketFramer.encode((byte) 33, payload, true, token, t));

            PacketFramer decoder = new PacketFramer();
            for (int i = 0; i < t.sent.size(); i++)
            {
                byte[] frame = t.sent.get(i);
                assertTrue("frame size", frame.length <= 20);
                assertEquals((byte) 0xf2, frame[1]);
                // Only the last frame is sent with the token; every earlier one records null.
                assertEquals(i == t.sent.size() - 1 ? token : null, t.tokens.get(i));
                assertFalse("complete too early at " + len, decoder.isComplete());
                assertTrue(decoder.decode(frame, 0));
            }
            assertTrue(decoder.isComplete());
            assertEquals(33, decoder.commandCode);
            assertArrayEquals("payload of " + len, payload, decoder.payload);
        }

        // short payloads are not framed; a failed send stops the message
        Recorder t = new Recorder();
        assertFalse(PacketFramer.encode((byte) 1, new byte[18], false, null, t));
        assertEquals(0, t.sent.size());
        t.failAt = 1;
        assertFalse(PacketFramer.encode((byte) 1, new byte[80], false, null, t));
        // With the second send failing, encode returns false after one frame and sends no more.
        assertEquals(1, t.sent.size());

        // a frame out of order is refused
        Recorder ok = new Recorder();
        PacketFramer.encode((byte) 2, new byte[60], false, null, ok);
        PacketFramer decoder = new PacketFramer();
        assertTrue(decoder.decode(ok.sent.get(0), 0));
        // Skipping frame 1 makes frame 2 fail to decode.
        assertFalse(decoder.decode(ok.sent.get(2), 0));
    }
}
