/*
 * Tests message traffic and session shutdown over the Loopback pair. Text, binary, ping and pong
 * are sent in both directions and arrive at the peer's Recorder in sending order. A close sent by
 * one side reaches both sides as a closing disconnect, while destroying one side without a close
 * shows as a disconnect that is not a close. One test puts the server's handlers behind a
 * two-thread VExecutor with a slow onOpen and checks that a session's events still arrive in
 * sending order.
 */
package w;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import v.common.unit.thread.VExecutor;

import w.buf.RefBuf;
import w.handler.VExecutorSessionHandler;
import w.netty.acceptor.NettyAcceptor;

class SessionTest extends Loopback {

    @Test
    void receiveAndSend() throws Exception {
        Wession c = conn("a");
        Wession s = server.getSessionSet(SET).getSession("a");

        assertTrue(c.sendText("hi"));
        assertTrue(c.sendBinary(new byte[] {1, 2}));
        // The server handler throws on "boom", so the server records "error boom" instead of a
        // text, though the send itself returns true.
        assertTrue(c.sendText("boom"));
        assertTrue(c.sendPing(new byte[] {7}));
        assertEquals("text a hi", rec.next());
        assertEquals("binary a [1, 2]", rec.next());
        assertEquals("error boom", rec.next());
        // The ping carries [7], but the client records the server's answer as an empty pong.
        assertEquals("pong a []", crec.next());

        // Buffers come from the session, the server framework and the client framework; each one
        // is released once the sends are checked.
        RefBuf buf = s.allocate(8), other = server.allocate(8), pong = client.allocate(8);
        buf.writeByte(3);
        other.writeByte(4);
        pong.writeByte(9);
        assertTrue(s.sendText("t"));
        assertTrue(s.sendBinary(buf));
        // The byte array and the buffer arrive together as one binary message [5, 4], and null
        // adds nothing.
        assertTrue(s.sendBinaryBufs(new byte[] {5}, null, other));
        // Returns true, yet the next client event is the ping, so no binary message is recorded
        // for it.
        assertTrue(s.sendBinaryBufs());
        assertTrue(s.sendPing());
        assertTrue(s.sendPing(new byte[] {6}));
        assertTrue(s.sendPong());
        assertTrue(s.sendPong(pong));
        assertEquals("text a t", crec.next());
        assertEquals("binary a [3]", crec.next());
        assertEquals("binary a [5, 4]", crec.next());
        assertEquals("ping a []", crec.next());
        assertEquals("ping a [6]", crec.next());
        assertEquals("pong a []", crec.next());
        assertEquals("pong a [9]", crec.next());
        buf.release();
        other.release();
        pong.release();

        assertTrue(c.sendClose());
        // The session reports closed as soon as sendClose returns.
        assertFalse(c.isOpen());
        assertEquals("disconn a true", rec.next());
        assertEquals("destory a", rec.next());
        assertEquals("disconn a true", crec.next());
        assertEquals("destory a", crec.next());
    }

    @Test
    void peerGoneOrClosedAndDestoryed() throws Exception {
        conn("a");
        // Destroying without a close shows on both sides as "disconn false" followed by "destory".
        client.getSessionSet(SET).getSession("a").destory();
        assertEquals("disconn a false", rec.next());
        assertEquals("destory a", rec.next());
        assertEquals("disconn a false", crec.next());
        assertEquals("destory a", crec.next());

        conn("b");
        // A close sent before destroying makes the disconnect a close on both sides and empties
        // both sets.
        server.getSessionSet(SET).getSession("b").sendCloseAndDestory();
        assertEquals("disconn b true", rec.next());
        assertEquals("destory b", rec.next());
        assertEquals("disconn b true", crec.next());
        assertEquals(0, server.getSessionSet(SET).size());
        assertEquals(0, client.getSessionSet(SET).size());
    }

    @Test
    void executorKeepsOneSessionsEventsInOrder() throws Exception {
        server.destory();
        // onOpen sleeps 200 ms while the client keeps sending, so any reordering by the two
        // threads would put texts before the open line.
        final Recorder slow = new Recorder() {
            @Override
            public void onOpen(Wession wession, boolean isReConn) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                }
                super.onOpen(wession, isReConn);
            }
        };
        WeaveBuilder b = builder(new NettyAcceptor(), port, rec);
        // slow is both session handler and error handler, so "error boom" ends up in slow's queue.
        b.createSetConfig(SET).setAuthHandler(auth).setSessionHandler(new VExecutorSessionHandler(new VExecutor(2), slow, slow)).registerSet();
        server = b.buildAndOpen();

        Wession c = conn(client, url("a"), "a").hr();
        for (int i = 0; i < 20; i++) {
            c.sendText("m" + i);
        }
        c.sendBinary(new byte[] {1, 2, 3});
        c.sendText("boom");
        assertEquals("open a false", slow.next());
        for (int i = 0; i < 20; i++) {
            assertEquals("text a m" + i, slow.next());
        }
        assertEquals("binary a [1, 2, 3]", slow.next());
        assertEquals("error boom", slow.next());
        c.destory();
        // Skips any other events until the disconnect that follows destroy.
        slow.next("disconn a false");
    }
}
