/*
 * Declares the application-level session events: open with a reconnect flag, text and binary
 * messages, ping-pong timeout, disconnect with a close flag, and destroy. Each method may throw
 * any Throwable, which the executor decorator in this package passes to an error handler. NULL
 * ignores every event.
 */
package w.handler;

import w.Wession;
import w.buf.RefBuf;

public interface WeaveSessionHandler {

    WeaveSessionHandler NULL = new WeaveSessionHandler() {
        @Override
        public void onTextMsg(Wession wession, String text) {
        }

        @Override
        public void onPingPongTimeout(Wession wession) {
        }

        @Override
        public void onOpen(Wession wession, boolean isReConn) {
        }

        @Override
        public void onDisconn(Wession wession, boolean isClose) {
        }

        @Override
        public void onDestory(Wession wession) {
        }

        @Override
        public void onBinaryMsg(Wession wession, RefBuf buffer) {
        }
    };

    void onOpen(Wession wession, boolean isReConn) throws Throwable;

    void onTextMsg(Wession wession, String text) throws Throwable;

    void onBinaryMsg(Wession wession, RefBuf buffer) throws Throwable;

    void onPingPongTimeout(Wession wession) throws Throwable;

    void onDisconn(Wession wession, boolean isClose) throws Throwable;

    void onDestory(Wession wession) throws Throwable;
}
