/*
 * A client-side endpoint that allocates buffers: open takes the medium handler, and conn starts a
 * connection for a set name, request and auth info, with the session delivered through the given
 * promise.
 */
package w.medium;

import w.WeaveObject;
import w.Wession;
import w.handler.WeaveMediumHandler;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

public interface WeaveConnector extends WeaveObject, WeaveBufAllocator {

    void open(WeaveMediumHandler handler);

    void conn(byte setName, WeaveRequest request, WeaveAuthInfo authInfo, WeavePromise<Wession> promise);
}
