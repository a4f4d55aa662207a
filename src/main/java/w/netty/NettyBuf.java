/*
 * Adapts a Netty ByteBuf to the RefBuf contract, passing reads, writes, index moves and reference
 * counting to the wrapped buffer. The read and write positions are Netty's reader and writer
 * indexes, so anything else holding the same ByteBuf sees the same positions. The marks and the
 * clear origin live in this wrapper and start at the indexes the buffer had when it was wrapped.
 */
package w.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.ReferenceCountUtil;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import v.VContext;
import v.common.buf.VBufUtil;

import w.buf.RefBuf;

public final class NettyBuf implements RefBuf {

    protected final ByteBuf buf;

    /**
     * Reader index at construction; clear() sets both indexes back to it, so clearing empties the
     * region from where the wrapper began, not from index 0.
     */
    protected final int bufOffset;

    /**
     * Saved writer and reader indexes used by the reset methods; they start at the construction
     * indexes, so a reset with no prior mark returns there.
     */
    protected int writeMark;
    protected int readMark;

    public NettyBuf(ByteBuf buf) {
        this.buf = buf;
        bufOffset = this.readMark = buf.readerIndex();
        this.writeMark = buf.writerIndex();
    }

    public int remain() {
        return buf.readableBytes();
    }

    public int markWritePos() {
        return writeMark = buf.writerIndex();
    }

    /**
     * Moves the writer index back to its mark and returns the index it had before; Netty throws
     * IndexOutOfBoundsException if the mark is now below the reader index.
     */
    public int resetWriteMark() {
        return writePos(this.writeMark);
    }

    public int writePos() {
        return buf.writerIndex();
    }

    /**
     * Returns the old writer index; Netty throws unless readerIndex <= writeOffset <= capacity,
     * and readPos likewise needs 0 <= readOffset <= writerIndex.
     */
    public int writePos(int writeOffset) {
        int oldOffset = buf.writerIndex();
        buf.writerIndex(writeOffset);
        return oldOffset;
    }

    public int markReadPos() {
        return readMark = buf.readerIndex();
    }

    public int resetReadMark() {
        return readPos(this.readMark);
    }

    public int readPos() {
        return buf.readerIndex();
    }

    public int readPos(int readOffset) {
        int oldOffset = buf.readerIndex();
        buf.readerIndex(readOffset);
        return oldOffset;
    }

    public void markPos() {
        markReadPos();
        markWritePos();
    }

    /**
     * The reader is restored first so the writer can then drop to its mark. With marks r=5 and
     * w=10, after reading to 12 and writing to 20, moving the writer to 10 first would fail
     * because 10 < 12; in this order the reader goes to 5 and then the writer to 10.
     */
    public void resetMark() {
        resetReadMark();
        resetWriteMark();
    }

    public void clear() {
        buf.setIndex(bufOffset, bufOffset);
    }

    public int capacity() {
        return buf.capacity();
    }

    @Override
    public int maxCapacity() {
        return buf.maxCapacity();
    }

    @Override
    public ByteBuf buf() {
        return buf;
    }

    @Override
    public byte[] toArray() {
        byte[] bytes = new byte[buf.readableBytes()];
        // Copies the readable bytes without consuming them: Netty's own reader marker saves and
        // restores the index, which overwrites any marker a caller set with markReaderIndex.
        buf.markReaderIndex();
        buf.readBytes(bytes);
        buf.resetReaderIndex();
        return bytes;
    }

    @Override
    public String toString() {
        // Decodes the readable bytes as UTF-8 without moving the reader index.
        return buf.toString(VContext.UTF_8);
    }

    public String toString(String charSet) {
        return buf.toString(Charset.forName(charSet));
    }

    public String toString(Charset charSet) {
        return buf.toString(charSet);
    }

    @Override
    public String readStr(String charsetName) {
        return readStr(Charset.forName(charsetName));
    }

    public void write(byte[] array, int offset, int length) {
        buf.writeBytes(array, offset, length);
    }

    public void write(ByteBuffer buffer) {
        buf.writeBytes(buffer);
    }

    public void writeBoolean(boolean v) {
        buf.writeBoolean(v);
    }

    public void writeByte(int v) {
        buf.writeByte(v);
    }

    public void writeShort(int v) {
        buf.writeShort(v);
    }

    public void writeInt(int v) {
        buf.writeInt(v);
    }

    public void writeLong(long v) {
        buf.writeLong(v);
    }

    /**
     * The number encoding is done by VBufUtil, with this wrapper as its target, so the byte format
     * is defined there; readNumber decodes the same way.
     */
    public int writeNumber(long v) {
        return VBufUtil.encodeNumber(v, this);
    }

    public void writeFloat(float v) {
        buf.writeFloat(v);
    }

    public void writeDouble(double v) {
        buf.writeDouble(v);
    }

    public void readFully(byte[] b) {
        buf.readBytes(b);
    }

    public void readFully(byte[] b, int offset, int length) {
        buf.readBytes(b, offset, length);
    }

    public int read(byte[] b) {
        return read(b, 0, b.length);
    }

    /**
     * Copies at most the readable count: with 3 bytes readable and length 10 it reads 3 and
     * returns 3. It returns -1 when nothing is readable or length is 0 or less.
     */
    public int read(byte[] b, int offset, int length) {
        int len = buf.readableBytes();
        if (len < length) {
            length = len;
        }
        if (length > 0) {
            buf.readBytes(b, offset, length);
            return length;
        }
        return -1;
    }

    /**
     * Copies the smaller of the readable bytes and the space left in b, returning that count, or
     * -1 when it is 0.
     */
    public int read(ByteBuffer b) {
        int len = buf.readableBytes();
        int bufLen = b.remaining();
        if (len < bufLen) {
            bufLen = len;
        }
        if (bufLen > 0) {
            int oldLimit = b.limit();
            // The limit is narrowed for the copy because Netty's readBytes(ByteBuffer) fills b up
            // to its limit and throws if fewer bytes are readable. With 4 readable and 10
            // remaining it reads 4, then the old limit is restored.
            b.limit(b.position() + bufLen);
            buf.readBytes(b);
            b.limit(oldLimit);
            return bufLen;
        }
        return -1;
    }

    public boolean readBoolean() {
        return buf.readBoolean();
    }

    public byte readByte() {
        return buf.readByte();
    }

    public int readUnsignedByte() {
        return buf.readUnsignedByte();
    }

    public short readShort() {
        return buf.readShort();
    }

    public int readUnsignedShort() {
        return buf.readUnsignedShort();
    }

    public int readInt() {
        return buf.readInt();
    }

    public long readLong() {
        return buf.readLong();
    }

    public long readNumber() {
        return VBufUtil.decodeNumber(this);
    }

    public float readFloat() {
        return buf.readFloat();
    }

    public double readDouble() {
        return buf.readDouble();
    }

    @Override
    public String readStr(int index, String charsetName) {
        return readStr(index, Charset.forName(charsetName));
    }

    /**
     * Here index is a byte count, not a position: it decodes that many bytes from the reader index
     * and then moves the reader past them. With the reader at 2 and index 5, bytes 2 to 6 are
     * decoded and the reader ends at 7.
     */
    @Override
    public String readStr(int index, Charset charset) {
        int readerIndex = buf.readerIndex();
        String str = buf.toString(readerIndex, index, charset);
        readPos(readerIndex + index);
        return str;
    }

    @Override
    public String readStr(Charset charset) {
        // Consumes every readable byte as one string.
        return readStr(buf.readableBytes(), charset);
    }

    public void write(byte[] b) {
        buf.writeBytes(b);
    }

    public int refCnt() {
        return buf.refCnt();
    }

    /**
     * Always returns true; Netty's retain throws on a buffer whose count is already zero rather
     * than returning false.
     */
    @Override
    public boolean retain() {
        buf.retain();
        return true;
    }

    @Override
    public void release() {
        // safeRelease logs a failed release, such as one on an already freed buffer, instead of
        // throwing.
        ReferenceCountUtil.safeRelease(buf);
    }

    /**
     * Wraps a view of the readable region that shares its bytes but has its own indexes, starting
     * at 0. Netty's slice does not raise the reference count, so the slice is only usable while
     * this buffer is still retained.
     */
    @Override
    public NettyBuf slice() {
        return new NettyBuf(buf.slice());
    }
}
