/*
 * One connection session, seen through its id, auth info and owning set. It offers send calls that
 * return a success flag, close and destroy steps, and the input, output and ping timestamps used
 * for timeout checks.
 */
package w;

import java.net.InetSocketAddress;

import w.buf.RefBuf;
import w.unit.WeaveAuthInfo;

public interface Wession extends WeaveObject {

    Object sessionId();

    WeaveAuthInfo info();

    WessionSet sessionSet();

    boolean sendPing();

    boolean sendPong();

    boolean sendPing(Object obj);

    boolean sendPong(Object data);

    boolean sendText(String string);

    boolean sendBinary(Object obj);

    boolean sendBinaryBufs(Object... bufs);

    boolean sendClose();

    /**
     * Destroys directly if a close was already sent; otherwise it starts a close.
     */
    void sendCloseAndDestory();

    boolean isInputTimeout(long deadline);

    long lastPingTime();

    long lastInputTime();

    long lastOutputTime();

    boolean isOpen();

    boolean isConnector();

    boolean isClosed();

    InetSocketAddress remoteAddress();

    InetSocketAddress localAddress();

    RefBuf allocate(int count);

    int hash();
}
