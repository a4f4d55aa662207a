/*
 * Checks keep-alive on a server set with a ping period of 100 ms, a timeout of 400 ms and a Timer
 * supplied from outside. Session b is closed normally and reports a closed disconnect. Session a
 * keeps being pinged, and no server event appears while the client answers with pongs. Once the
 * client recorder goes silent, the server reports a timeout, then a disconnect that is not a
 * close, then destruction. The end checks that destroying the server leaves the shared Timer
 * usable.
 */
package w;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Timer;
import java.util.TimerTask;

import org.junit.jupiter.api.Test;

import w.netty.acceptor.NettyAcceptor;

class KeepAliveTest extends Loopback {

    @Test
    void pingsIdleSessionsAndTimesOutSilentOnes() throws Exception {
        server.destory();
        Timer shared = new Timer(true);
        WeaveBuilder b = builder(new NettyAcceptor(), port, rec);
        // Replaces the Loopback server with one that pings, keeping the same port and recorder.
        b.createSetConfig(SET).setAuthHandler(auth).setSessionHandler(rec).setPing(100, 400).setPingTaskTimer(shared).registerSet();
        server = b.buildAndOpen();

        conn("a");
        conn("b");
        client.getSessionSet(SET).getSession("b").sendClose();
        assertEquals("disconn b true", rec.next());
        assertEquals("destory b", rec.next());
        crec.next("ping a");
        crec.next("ping a");
        // While pongs keep coming, the server records nothing for 800 ms, which is twice the
        // timeout.
        rec.none(800);

        // The client stops answering pings, so the 400 ms timeout can fire.
        crec.silent = true;
        assertEquals("timeout a", rec.next());
        assertEquals("disconn a false", rec.next());
        assertEquals("destory a", rec.next());
        rec.none(800);

        server.destory();
        // java.util.Timer throws IllegalStateException when scheduling on a cancelled timer, so
        // this passes only if the framework did not cancel the shared timer.
        shared.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0);
        shared.cancel();
    }
}
