/*
 * Tests the accepting side against the Loopback client: bind addresses and set lookup, what
 * destroying a server does to its sessions and its port, what the auth handler sees of the
 * handshake request, and which HTTP status each refusal produces. It also checks that a set keeps
 * sessions by id, and how an id conflict between two client frameworks ends under each answer of
 * onConflict.
 */
package w;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

import w.unit.AcceptAuthType;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

class ServerTest extends Loopback {

    @Test
    void openAndDestoryAServer() throws Exception {
        // The bind list holds just the host and port given to the builder.
        assertEquals(Collections.singletonList(new InetSocketAddress("127.0.0.1", port)), server.getBindAddresses());
        assertEquals(SET, server.getSessionSet(SET).getName());
        assertNull(server.getSessionSet((byte) 2));
        conn("a");
        Wession connected = client.getSessionSet(SET).getSession("a");
        assertTrue(connected.isOpen());

        // Destroying the server destroys its sessions, which the client sees as a disconnect that
        // is not a close, empties the set and frees the port.
        server.destory();
        assertEquals("destory a", rec.next());
        assertEquals("disconn a false", crec.next());
        assertEquals(0, server.getSessionSet(SET).size());
        // Nothing listens any more, so the connect throws.
        assertThrows(Exception.class, () -> new Socket("127.0.0.1", port).close());
        client.destory();
        assertFalse(connected.isOpen());
    }

    @Test
    void acceptedAuthSeesTheRequest() throws Exception {
        WeaveRequest req = new WeaveRequest(url("a"));
        // Parameter, header and cookie travel in the handshake request and reach isAccept.
        req.setParam("n", 5).setHeader("X-Test", "yes").setCookie("c", "1");
        WeavePromise<Wession> promise = client.conn(SET, req, new Info("a"));
        assertTrue(promise.await(5000) && promise.isSucc());
        Wession session = promise.hr();
        assertEquals("open a false", rec.next());
        assertEquals("/chat", auth.request.getUri());
        assertEquals(Integer.valueOf(5), auth.request.getParam("n", Integer.class, 0));
        assertEquals("yes", auth.request.getHeader("X-Test"));
        assertEquals("1", auth.request.getCookie("c"));
        assertEquals("127.0.0.1", auth.request.getHost());
        assertEquals(port, auth.request.getPort());
        assertEquals(port, auth.local.getPort());
        // The address the server sees as remote is the client session's local address.
        assertEquals(session.localAddress(), auth.remote);
        assertEquals(server.getSessionSet(SET).getSession("a").remoteAddress(), auth.remote);
    }

    @Test
    void acceptingAuthDecidesBeforeTheHandshake() throws Exception {
        auth.type = AcceptAuthType.ACCEPTING_AUTH;
        conn("a");
        // Under ACCEPTING_AUTH a URL with no id gets the 403 from onAcceptAuth, and only "a" stays
        // in the set.
        assertEquals(403, conn(client, "ws://127.0.0.1:" + port + "/chat", "b").respCode());
        assertEquals(1, server.getSessionSet(SET).size());
    }

    @Test
    void refusals() throws Exception {
        auth.type = AcceptAuthType.REJECT;
        // REJECT maps to 401, and NOT_ACCEPT and a null answer both map to 404.
        assertEquals(401, conn(client, url("a"), "a").respCode());
        auth.type = AcceptAuthType.NOT_ACCEPT;
        assertEquals(404, conn(client, url("a"), "a").respCode());
        auth.type = null;
        assertEquals(404, conn(client, url("a"), "a").respCode());
        // A GET without Sec-WebSocket-Version gets 406, and a POST that has one gets 405.
        assertEquals("HTTP/1.1 406 Not Acceptable", rawStatus("GET /chat?id=a HTTP/1.1\r\nHost: x\r\n\r\n"));
        assertEquals("HTTP/1.1 405 Method Not Allowed",
                rawStatus("POST /chat?id=a HTTP/1.1\r\nHost: x\r\nSec-WebSocket-Version: 13\r\nContent-Length: 0\r\n\r\n"));
        assertEquals(0, server.getSessionSet(SET).size());
    }

    @Test
    void setsKeepSessionsById() throws Exception {
        Wession a = conn("a");
        conn("b");
        WessionSet set = server.getSessionSet(SET);
        assertEquals(2, set.size());
        assertTrue(set.containsSession("a"));
        assertEquals("b", set.getSession("b").sessionId());
        assertEquals(2, Collections.list(set.enumeration()).size());
        set.setTag("t");
        assertEquals("t", set.<String>getTag());

        Recorder srec = new Recorder();
        // A second client framework that reuses auth id "a".
        WeaveFramework second = open(null, 0, srec, new Auth());
        try {
            Wession old = set.getSession("a");
            // With replace false the connect still succeeds, but the new session is opened and
            // then disconnected, and the server keeps the old one.
            assertTrue(conn(second, url("a"), "a").isSucc());
            assertEquals("open a false", srec.next());
            assertEquals("disconn a false", srec.next());
            assertSame(old, set.getSession("a"));
            assertTrue(a.isOpen());

            // With replace true the new session takes over, and the first client's session is
            // disconnected.
            auth.replace = true;
            conn(second, url("a"), "a");
            // the new session's open and the old one's destory come from two channels, in either order
            assertEquals(new HashSet<>(Arrays.asList("open a true", "destory a")), new HashSet<>(Arrays.asList(rec.next(), rec.next())));
            assertEquals("disconn a false", crec.next());
            assertNotSame(old, set.getSession("a"));
            // Still 2: "a" was replaced, not added.
            assertEquals(2, set.size());
        } finally {
            second.destory();
        }
        set.clearSession();
        assertEquals(0, set.size());
    }
}
