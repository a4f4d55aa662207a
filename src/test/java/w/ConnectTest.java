/*
 * Tests opening client connections against the Loopback server, along with the status codes that
 * come back when connecting goes wrong. A successful connect puts the session into both
 * frameworks' sets. Reusing an auth id gives 409, and an unknown set throws. Hand-made
 * ServerSockets play peers that never answer, that close at once, or that answer the upgrade
 * wrongly, and each case must map to its status. The wss test restarts the server with SSL and
 * shows that a connect fails with 408 until the client's trust store holds the server's
 * certificate.
 */
package w;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.junit.jupiter.api.Test;

import w.netty.acceptor.NettyAcceptor;
import w.unit.WeaveException;
import w.unit.WeaveRequest;

class ConnectTest extends Loopback {

    @Test
    void connectOut() throws Exception {
        Wession c = conn("a");
        assertTrue(c.isConnector());
        // The client's set keeps the session under its auth id, and the server's copy of the same
        // id is not a connector.
        assertSame(c, client.getSessionSet(SET).getSession("a"));
        assertFalse(server.getSessionSet(SET).getSession("a").isConnector());

        // the same auth info id again in the client's own set
        assertEquals(409, conn(client, url("b"), "a").respCode());
        // Set 5 was never registered, so conn throws instead of returning a promise.
        assertThrows(WeaveException.class, () -> client.conn((byte) 5, new WeaveRequest(url("a")), new Info("a")));
    }

    @Test
    void noReplyGives408() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port, and the
        // test expects 408.
        assertEquals(408, conn(client, "ws://127.0.0.1:" + freePort() + "/chat?id=a", "a").respCode());
        try (final ServerSocket closing = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            // Limits accept to 5 s so the thread ends even if the client never connects; errors
            // are ignored because only the client's status is checked.
            closing.setSoTimeout(5000);
            Thread t = new Thread() {
                @Override
                public void run() {
                    try {
                        closing.accept().close();
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
            // A peer that accepts and closes at once without replying also gives 408.
            assertEquals(408, conn(client, "ws://127.0.0.1:" + closing.getLocalPort() + "/chat?id=a", "a").respCode());
            t.join(5000);
        }
    }

    @Test
    void aBadUpgradeReplyGives400AndCloses() throws Exception {
        try (final ServerSocket bad = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            bad.setSoTimeout(5000);
            // A one-slot array so the thread can hand back what it read after the bad reply; it
            // starts at 0, so a read that times out leaves 0 and fails the final assertion.
            final int[] end = {0};
            Thread t = new Thread() {
                @Override
                public void run() {
                    try (Socket s = bad.accept()) {
                        s.setSoTimeout(5000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
                        // Reads request lines up to the blank line that ends the HTTP headers.
                        while (!in.readLine().isEmpty()) {
                        }
                        // A 101 upgrade reply whose Sec-WebSocket-Accept value cannot match the
                        // client's key.
                        s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                                + "Sec-WebSocket-Accept: wrong\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                        // Blocks until the client sends or closes; -1 means the client closed the
                        // channel, while a 5 s timeout throws and leaves 0.
                        end[0] = in.read();
                    } catch (Exception e) {
                    }
                }
            };
            t.start();
            assertEquals(400, conn(client, "ws://127.0.0.1:" + bad.getLocalPort() + "/chat?id=a", "a").respCode());
            t.join(6000);
            assertEquals(-1, end[0], "the channel stays open");
        }
    }

    @Test
    void wssRoundTrip() throws Exception {
        server.destory();
        long now = System.currentTimeMillis();
        // Restarts the server on the same port with SSL; the certificate is valid from one minute
        // ago until one hour ahead.
        server = open(new NettyAcceptor().useSsl("localhost", now - 60000, now + 3600000), port, rec, auth);
        String wss = "wss://127.0.0.1:" + port + "/chat?id=a";
        // Before the client trusts this certificate, the wss connect ends in 408.
        assertEquals(408, conn(client, wss, "a").respCode());

        // Writes a PKCS12 store whose only entry is the server's certificate, then points the JSSE
        // trust store properties at it.
        File store = File.createTempFile("trust", ".p12");
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("server", serverCertificate());
            try (OutputStream out = new FileOutputStream(store)) {
                ks.store(out, "changeit".toCharArray());
            }
            System.setProperty("javax.net.ssl.trustStore", store.getPath());
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
            Wession c = conn(client, wss, "a").hr();
            assertEquals("open a false", rec.next("open"));
            c.sendText("secret");
            assertEquals("text a secret", rec.next("text"));
        } finally {
            // Clears the properties and deletes the file even if the test fails, so later tests
            // start without this trust store.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            store.delete();
        }
    }

    /** The server's certificate, taken through a socket that trusts anything. */
    Certificate serverCertificate() throws Exception {
        // Accepts any chain so the handshake completes, then returns the first peer certificate,
        // which is the server's own.
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(null, new TrustManager[] {new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        try (Socket s = ctx.getSocketFactory().createSocket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            ((SSLSocket) s).startHandshake();
            return ((SSLSocket) s).getSession().getPeerCertificates()[0];
        }
    }
}
