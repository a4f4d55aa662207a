/*
 * The opened framework, which creates outgoing sessions within a named set, looks up sets by their
 * byte name and allocates buffers.
 */
package w;

import java.net.InetSocketAddress;
import java.util.List;

import w.handler.WeaveErrorHandler;
import w.medium.WeaveBufAllocator;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

public interface WeaveFramework extends WeaveObject, WeaveBufAllocator {
    String DEF_HOST = "0.0.0.0";
    int DEF_PORT = 31492;

    WeavePromise<Wession> conn(byte setName, WeaveRequest request, WeaveAuthInfo authInfo);

    WessionSet getSessionSet(byte setName);

    List<InetSocketAddress> getBindAddresses();

    WeaveErrorHandler getErrorHandler();
}
