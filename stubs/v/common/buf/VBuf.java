/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.buf;

import java.nio.ByteBuffer;

/**
 * A byte buffer with separate read and write positions; buf() is the buffer underneath.
 */
public interface VBuf<T> {
    T buf();

    byte[] toArray();

    int remain();

    int capacity();

    int markWritePos();

    int resetWriteMark();

    int writePos();

    int writePos(int writeOffset);

    int markReadPos();

    int resetReadMark();

    int readPos();

    int readPos(int readOffset);

    void markPos();

    void resetMark();

    void clear();

    void write(byte[] b);

    void write(byte[] array, int offset, int length);

    void write(ByteBuffer buffer);

    void writeBoolean(boolean v);

    void writeByte(int v);

    void writeShort(int v);

    void writeInt(int v);

    void writeLong(long v);

    int writeNumber(long v);

    void writeFloat(float v);

    void writeDouble(double v);

    void readFully(byte[] b);

    void readFully(byte[] b, int offset, int length);

    int read(byte[] b);

    int read(byte[] b, int offset, int length);

    int read(ByteBuffer b);

    boolean readBoolean();

    byte readByte();

    int readUnsignedByte();

    short readShort();

    int readUnsignedShort();

    int readInt();

    long readLong();

    long readNumber();

    float readFloat();

    double readDouble();
}
