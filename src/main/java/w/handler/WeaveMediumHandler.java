/*
 * Declares the callbacks a transport medium drives over a connection's life. Accept checks a
 * request by its addresses, auth builds auth info, and conn creates a session from a medium and
 * that info. Open, ping, pong, close, text and binary messages, destroy and error follow. The
 * accept, auth and conn steps return HR-wrapped results.
 */
package w.handler;

import java.net.InetSocketAddress;

import w.Wession;
import w.buf.RefBuf;
import w.medium.WeaveMedium;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveRequest;

public interface WeaveMediumHandler {

    HR<AcceptAuthType> onAccept(InetSocketAddress localAddr, InetSocketAddress remoteAddr, WeaveRequest request);

    HR<WeaveAuthInfo> onAuth(byte setName, WeaveMedium medium, WeaveRequest request);

    HR<Wession> onConn(byte setName, WeaveMedium medium, WeaveRequest request, WeaveAuthInfo authInfo);

    void onOpen(Wession wession, boolean isReConn);

    void onPingMsg(Wession wession, RefBuf buffer);

    void onPongMsg(Wession wession, RefBuf buffer);

    void onCloseMsg(Wession wession);

    void onTextMsg(Wession wession, String text);

    void onBinaryMsg(Wession wession, RefBuf buffer);

    void onDestory(Wession wession);

    void onError(Wession wession, Throwable e);
}
