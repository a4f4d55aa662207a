/*
 * Abstracts one transport connection: its addresses and open state, the times of the last ping,
 * input and output, and methods that send ping, pong, close, text and binary frames, each
 * returning a boolean.
 */
package w.medium;

import java.net.InetSocketAddress;

import v.Destoryable;

public interface WeaveMedium extends Destoryable {

    String mediumName();

    boolean isOpen();

    boolean isConnector();

    InetSocketAddress remoteAddress();

    InetSocketAddress localAddress();

    long lastPingTime();

    long lastInputTime();

    long lastOutputTime();

    boolean isInputTimeout(long deadline);

    void setLastPingTime(long sendTime);

    boolean sendPing();

    boolean sendPong();

    boolean sendPing(Object buffer);

    boolean sendPong(Object buffer);

    boolean sendClose(boolean closeAfter);

    boolean sendText(String text);

    boolean sendBinary(Object buffer);

    boolean sendBinary(Object[] buffer);
}
