/*
 * Decides during a periodic scan whether a session gets a ping, and how incoming pings and pongs
 * are handled. Both built-in strategies answer a ping with a pong and ignore pongs.
 */
package w.handler;

import w.Wession;
import w.buf.RefBuf;

public interface WeavePingPongHandler {

    WeavePingPongHandler NULL = new WeavePingPongHandler() {
        @Override
        public void onPing(Wession wession, RefBuf buffer) {
            wession.sendPong();
        }

        @Override
        public void onPong(Wession wession, RefBuf buffer) {
        }

        @Override
        public boolean ping(Wession wession, long scanPingPongTime) {
            // The ping is skipped only when both the last output and the last input came at or
            // after the scan time, so a connection that was quiet in either direction is pinged;
            // the return value tells whether a ping was sent.
            if (wession.lastOutputTime() >= scanPingPongTime && wession.lastInputTime() >= scanPingPongTime) {
                return false;
            }
            wession.sendPing();
            return true;
        }
    };

    WeavePingPongHandler PING_PERIOD = new WeavePingPongHandler() {
        @Override
        public void onPing(Wession wession, RefBuf buffer) {
            wession.sendPong();
        }

        @Override
        public void onPong(Wession wession, RefBuf buffer) {
        }

        @Override
        public boolean ping(Wession wession, long scanPingPongTime) {
            // Pings whenever the last ping is older than the scan time, whatever the traffic,
            // which gives a fixed ping period.
            if (wession.lastPingTime() < scanPingPongTime) {
                wession.sendPing();
                return true;
            }
            return false;
        }
    };

    boolean ping(Wession wession, long scanPingPongTime);

    void onPing(Wession wession, RefBuf buffer);

    void onPong(Wession wession, RefBuf buffer);
}
