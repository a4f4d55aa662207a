/*
 * Supplies reference-counted buffers of a requested capacity.
 */
package w.medium;

import w.buf.RefBuf;

public interface WeaveBufAllocator {
    RefBuf allocate(int capacity);
}
