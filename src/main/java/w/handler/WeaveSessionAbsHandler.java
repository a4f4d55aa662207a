/*
 * Gives every session callback an empty body, so a subclass overrides only the events it needs.
 * These overrides declare no checked exceptions, so a subclass's overrides cannot declare them
 * either.
 */
package w.handler;

import w.Wession;
import w.buf.RefBuf;

public abstract class WeaveSessionAbsHandler implements WeaveSessionHandler {

    @Override
    public void onOpen(Wession wession, boolean isReConn) {
    }

    @Override
    public void onTextMsg(Wession wession, String msg) {
    }

    @Override
    public void onBinaryMsg(Wession wession, RefBuf buffer) {
    }

    @Override
    public void onPingPongTimeout(Wession wession) {
    }

    @Override
    public void onDisconn(Wession wession, boolean isClose) {
    }

    @Override
    public void onDestory(Wession wession) {
    }
}
