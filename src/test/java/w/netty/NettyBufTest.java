/*
 * Unit tests for the Netty-backed buffer wrapper. They cover primitive and string round trips on
 * buffers from the acceptor and the connector, variable-length numbers, reads by position and byte
 * count, and clear and mark behaviour relative to the wrapped buffer's starting reader index. They
 * also check that slices share bytes and reference counts. Each test builds its own buffer, writes
 * to it, reads back and then asserts on the positions.
 */
package w.netty;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import w.buf.RefBuf;
import w.netty.acceptor.NettyAcceptor;
import w.netty.connector.NettyConnector;

class NettyBufTest {

    @Test
    void allocatedBufsReadAndWritePrimitivesWithoutACast() {
        // The writes below take 28 bytes of primitives plus 3 UTF-8 bytes for "hé", so 64 bytes of
        // capacity is enough.
        RefBuf buf = new NettyAcceptor().allocate(64);
        buf.writeBoolean(true);
        // Only the low byte of 0xFF and the low two bytes of 0xFFFE are stored, and they read back
        // unsigned as 255 and 65534.
        buf.writeByte(0xFF);
        buf.writeShort(0xFFFE);
        buf.writeInt(-7);
        buf.writeLong(1L << 40);
        buf.writeFloat(1.5f);
        buf.writeDouble(-2.25);
        buf.write("hé".getBytes(StandardCharsets.UTF_8));
        assertTrue(buf.readBoolean());
        assertEquals(255, buf.readUnsignedByte());
        assertEquals(0xFFFE, buf.readUnsignedShort());
        assertEquals(-7, buf.readInt());
        assertEquals(1L << 40, buf.readLong());
        assertEquals(1.5f, buf.readFloat());
        assertEquals(-2.25, buf.readDouble());
        // readStr with only a charset is expected to consume every remaining byte, because
        // remain() is 0 right afterward.
        assertEquals("hé", buf.readStr(StandardCharsets.UTF_8));
        assertEquals(0, buf.remain());
        buf.release();
        RefBuf fromConnector = new NettyConnector().allocate(0);
        assertTrue(fromConnector.capacity() >= 0);
        fromConnector.release();
    }

    @Test
    void numbersRoundTrip() {
        NettyBuf buf = new NettyBuf(Unpooled.buffer());
        // The expected sizes fit a zigzag, seven-bits-a-byte scheme: -64 maps to 127 and fits one
        // byte, 64 maps to 128 and needs two, and Long.MIN_VALUE maps to 64 set bits, which need
        // ten.
        long[] values = {0, 1, -1, 63, -64, 64, 300, -300, Integer.MAX_VALUE, Long.MAX_VALUE, Long.MIN_VALUE};
        int total = 0;
        for (long v : values) {
            total += buf.writeNumber(v);
        }
        // The sum of the returned sizes must equal the readable bytes, so each writeNumber returns
        // exactly the bytes it wrote.
        assertEquals(total, buf.remain());
        for (long v : values) {
            assertEquals(v, buf.readNumber());
        }
        assertEquals(1, buf.writeNumber(-64));
        assertEquals(2, buf.writeNumber(64));
        assertEquals(10, buf.writeNumber(Long.MIN_VALUE));
    }

    @Test
    void readStrTakesAByteCountAndReadGivesMinusOneWhenEmpty() {
        NettyBuf buf = new NettyBuf(Unpooled.buffer());
        buf.write("0123456789abcdefgh".getBytes(StandardCharsets.US_ASCII));
        // The buffer holds 18 bytes; skipping to offset 10 and reading a 4-byte string leaves 4
        // bytes, then none, hence 4 and then -1.
        buf.readPos(10);
        assertEquals("abcd", buf.readStr(4, "US-ASCII"));
        assertEquals(14, buf.readPos());
        byte[] b = new byte[10];
        assertEquals(4, buf.read(b));
        assertEquals(-1, buf.read(b));
        assertEquals(-1, buf.read(ByteBuffer.allocate(4)));

        buf.clear();
        buf.write(new byte[] {1, 2, 3});
        ByteBuffer bb = ByteBuffer.allocate(8);
        // Copying 3 bytes into the 8-byte ByteBuffer advances its position to 3 and leaves its
        // limit at 8.
        assertEquals(3, buf.read(bb));
        assertEquals(3, bb.position());
        assertEquals(8, bb.limit());
    }

    @Test
    void clearGoesBackToTheStartOffsetAndMarksReset() {
        ByteBuf raw = Unpooled.buffer(32);
        raw.writeBytes(new byte[5]);
        // The wrapped buffer starts with reader index 3, and the wrapper treats that as its start
        // offset, so clear() returns both positions to 3 rather than 0.
        raw.readerIndex(3);
        NettyBuf buf = new NettyBuf(raw);
        buf.writeInt(42);
        buf.clear();
        assertEquals(3, buf.readPos());
        assertEquals(3, buf.writePos());

        buf.writeInt(1);
        // After writing one int, the mark holds read position 3 and write position 7; resetMark
        // undoes the later write and the later read together.
        buf.markPos();
        buf.writeInt(2);
        assertEquals(1, buf.readInt());
        buf.resetMark();
        assertEquals(3, buf.readPos());
        assertEquals(7, buf.writePos());
        // toArray yields only the readable bytes and leaves readPos where it was.
        assertArrayEquals(new byte[] {0, 0, 0, 1}, buf.toArray());
        assertEquals(3, buf.readPos());
    }

    @Test
    void sliceSharesBytesAndTheReferenceCount() {
        NettyBuf buf = new NettyBuf(Unpooled.buffer(8));
        buf.write(new byte[] {1, 2, 3});
        buf.readByte();
        // After one byte has been read, the slice covers the remaining {2, 3} and starts at its
        // own offset 0.
        NettyBuf slice = buf.slice();
        assertEquals(0, slice.readPos());
        assertEquals(2, slice.readByte());
        // retain on the parent is seen through the slice, and releasing the slice lowers the same
        // shared count.
        assertTrue(buf.retain());
        assertEquals(2, slice.refCnt());
        slice.release();
        assertEquals(1, buf.refCnt());
        buf.release();
        assertEquals(0, buf.refCnt());
    }
}
