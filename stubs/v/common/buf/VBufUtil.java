/*
 * Stand-in for the outside "v" utility library, which no registry serves: a small replacement
 * written from its callers in this project, with only the members they use.
 */
package v.common.buf;

/**
 * Variable-length numbers: the value is zigzag-mapped, so small negative numbers stay short, then
 * written 7 bits a byte, low bits first, the high bit set on every byte but the last.
 */
public final class VBufUtil {

    public static int encodeNumber(long v, VBuf buf) {
        long z = (v << 1) ^ (v >> 63);
        int count = 1;
        while ((z & ~0x7FL) != 0) {
            buf.writeByte((int) (z & 0x7F) | 0x80);
            z >>>= 7;
            count++;
        }
        buf.writeByte((int) z);
        return count;
    }

    public static long decodeNumber(VBuf buf) {
        long z = 0;
        int shift = 0;
        byte b;
        do {
            b = buf.readByte();
            z |= (long) (b & 0x7F) << shift;
            shift += 7;
        } while (b < 0);
        return (z >>> 1) ^ -(z & 1);
    }
}
