/*
 * A server-side endpoint that allocates buffers, opens on a list of addresses and reports
 * connection events to a medium handler.
 */
package w.medium;

import java.net.InetSocketAddress;
import java.util.List;

import w.WeaveObject;
import w.handler.WeaveMediumHandler;

public interface WeaveAcceptor extends WeaveObject, WeaveBufAllocator {
    void open(List<InetSocketAddress> addresses, WeaveMediumHandler handler);
}
