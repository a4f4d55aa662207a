/*
 * Defines the authentication hooks. One hook decides whether a request arriving between a local
 * and a remote address is accepted. Another turns an accepted session and its request into auth
 * info. A third settles a clash between an existing session and a new one. NULL implements every
 * hook as a no-op that returns null or false.
 */
package w.handler;

import java.net.InetSocketAddress;

import w.Wession;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveRequest;

public interface WeaveAuthHandler {

    WeaveAuthHandler NULL = new WeaveAuthHandler() {
        @Override
        public AcceptAuthType isAccept(InetSocketAddress localAddr, InetSocketAddress remoteAddr, WeaveRequest request) {
            return null;
        }

        @Override
        public HR<WeaveAuthInfo> onAcceptAuth(Wession wession, WeaveRequest request) {
            return null;
        }

        @Override
        public boolean onConflict(Wession conflictWession, Wession newWession) {
            return false;
        }
    };

    AcceptAuthType isAccept(InetSocketAddress localAddr, InetSocketAddress remoteAddr, WeaveRequest request);

    HR<WeaveAuthInfo> onAcceptAuth(Wession wession, WeaveRequest request);

    boolean onConflict(Wession oldWession, Wession newWession);
}
