package w;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

import w.buf.RefBuf;
import w.handler.WeaveAuthHandler;
import w.handler.WeaveErrorHandler;
import w.handler.WeavePingPongHandler;
import w.handler.WeaveSessionAbsHandler;
import w.netty.acceptor.NettyAcceptor;
import w.netty.connector.NettyConnector;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

/**
 * A server framework (NettyAcceptor on 127.0.0.1 and a free port) and a client framework
 * (NettyConnector), each with set 1 and a Recorder; both are destroyed after each test.
 */
abstract class Loopback {
    static final byte SET = 1;

    /**
     * Chosen again before each test.
     */
    int port;
    /**
     * rec collects the server's events and crec the client's.
     */
    Recorder rec = new Recorder(), crec = new Recorder();
    Auth auth = new Auth();
    WeaveFramework server, client;

    @BeforeEach
    void open() throws IOException {
        port = freePort();
        server = open(new NettyAcceptor(), port, rec, auth);
        // A null acceptor makes builder set up a connector instead, so port 0 is never bound.
        client = open(null, 0, crec, new Auth());
    }

    @AfterEach
    void close() {
        server.destory();
        client.destory();
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port; closing the socket frees it for the server to
        // bind afterwards.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return s.getLocalPort();
        }
    }

    static WeaveBuilder builder(NettyAcceptor acceptor, int port, Recorder rec) {
        WeaveBuilder b = DefWeaveBuilder.create();
        if (acceptor == null) {
            b.setConnector(new NettyConnector());
        } else {
            b.setAcceptor(acceptor);
            b.setBindHost("127.0.0.1");
            b.setBindPorts(port);
        }
        // Exceptions thrown by handlers reach the Recorder as "error ..." events.
        b.setErrorHandler(rec);
        return b;
    }

    static WeaveFramework open(NettyAcceptor acceptor, int port, Recorder rec, Auth auth) {
        WeaveBuilder b = builder(acceptor, port, rec);
        // Only the client side gets the Recorder as ping-pong handler, so the client records pings
        // and answers them, while the server passes null.
        b.createSetConfig(SET).setAuthHandler(auth).setSessionHandler(rec).setPingPongHandler(acceptor == null ? rec : null).registerSet();
        return b.buildAndOpen();
    }

    String url(String id) {
        // The id query parameter is what Auth reads as the session's identity.
        return "ws://127.0.0.1:" + port + "/chat?id=" + id;
    }

    static WeavePromise<Wession> conn(WeaveFramework client, String url, String id) throws InterruptedException {
        WeavePromise<Wession> promise = client.conn(SET, new WeaveRequest(url), new Info(id));
        // Fails the test if there is no answer within 5 s, but returns refused promises too, so
        // callers can check respCode.
        assertTrue(promise.await(5000), "no answer in time");
        return promise;
    }

    Wession conn(String id) throws InterruptedException {
        WeavePromise<Wession> promise = conn(client, url(id), id);
        // Needs a successful connect and then an "open id false" line from the server and then one
        // from the client.
        assertTrue(promise.isSucc(), "refused with " + promise.respCode());
        assertEquals("open " + id + " false", rec.next());
        assertEquals("open " + id + " false", crec.next());
        return promise.hr();
    }

    /** The status line of the server's answer to a raw request. */
    String rawStatus(String request) throws IOException {
        // Sends the raw bytes and returns only the first reply line, so the 5 s timeout keeps a
        // silent server from hanging the test.
        try (Socket s = new Socket("127.0.0.1", port)) {
            s.setSoTimeout(5000);
            s.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
            return new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
        }
    }

    static final class Info implements WeaveAuthInfo {
        final String id;

        Info(String id) {
            this.id = id;
        }

        @Override
        public Object id() {
            return id;
        }

        @Override
        public int hash() {
            return id.hashCode();
        }
    }

    /** Answers type; the id parameter is the auth info, a request without one gets status 403. */
    static class Auth implements WeaveAuthHandler {
        /**
         * type is what isAccept answers, ACCEPTED_AUTH unless a test changes it; volatile so that
         * writes made on the test thread are seen by whichever thread calls the handler.
         */
        volatile AcceptAuthType type = AcceptAuthType.ACCEPTED_AUTH;
        volatile boolean replace;
        volatile InetSocketAddress local, remote;
        volatile WeaveRequest request;

        @Override
        public AcceptAuthType isAccept(InetSocketAddress localAddr, InetSocketAddress remoteAddr, WeaveRequest request) {
            // Keeps the latest call's addresses and request so tests can inspect them after
            // connecting.
            this.local = localAddr;
            this.remote = remoteAddr;
            this.request = request;
            return type;
        }

        @Override
        public HR<WeaveAuthInfo> onAcceptAuth(Wession wession, WeaveRequest request) {
            String id = request.getParam("id");
            // A request with no id gets status 403 instead of auth info; ServerTest expects that
            // 403 at the client.
            return id == null ? new HR<WeaveAuthInfo>(403) : new HR<WeaveAuthInfo>(new Info(id));
        }

        @Override
        public boolean onConflict(Wession oldWession, Wession newWession) {
            // false keeps the existing session when an id is already in use and true replaces it,
            // as ServerTest shows.
            return replace;
        }
    }

    /**
     * Each event as a line, such as "open a false", "text a hi" or "binary a [1, 2]". The text
     * "boom" throws. As a ping-pong handler it also records pings and pongs, and answers pings
     * unless silent.
     */
    static class Recorder extends WeaveSessionAbsHandler implements WeaveErrorHandler, WeavePingPongHandler {
        /**
         * Unbounded and thread-safe, so handler threads add lines while the test thread polls
         * them.
         */
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        volatile boolean silent;

        @Override
        public boolean ping(Wession wession, long scanPingPongTime) {
            // Uses the NULL policy, which RulesTest shows pings only when no input has come in
            // since the scan time.
            return WeavePingPongHandler.NULL.ping(wession, scanPingPongTime);
        }

        @Override
        public void onPing(Wession wession, RefBuf buffer) {
            events.add("ping " + wession.sessionId() + " " + Arrays.toString(buffer.toArray()));
            // With silent set, no pong goes back, so the peer's ping timeout can fire.
            if (!silent) {
                wession.sendPong();
            }
        }

        @Override
        public void onPong(Wession wession, RefBuf buffer) {
            events.add("pong " + wession.sessionId() + " " + Arrays.toString(buffer.toArray()));
        }

        @Override
        public void onOpen(Wession wession, boolean isReConn) {
            events.add("open " + wession.sessionId() + " " + isReConn);
        }

        @Override
        public void onTextMsg(Wession wession, String msg) {
            if ("boom".equals(msg)) {
                // Throws before recording, so a "boom" shows up only as "error boom" through
                // onSysError.
                throw new IllegalStateException(msg);
            }
            events.add("text " + wession.sessionId() + " " + msg);
        }

        @Override
        public void onBinaryMsg(Wession wession, RefBuf buffer) {
            events.add("binary " + wession.sessionId() + " " + Arrays.toString(buffer.toArray()));
        }

        @Override
        public void onPingPongTimeout(Wession wession) {
            events.add("timeout " + wession.sessionId());
        }

        @Override
        public void onDisconn(Wession wession, boolean isClose) {
            events.add("disconn " + wession.sessionId() + " " + isClose);
        }

        @Override
        public void onDestory(Wession wession) {
            events.add("destory " + wession.sessionId());
        }

        @Override
        public void onSysError(Wession session, Throwable e) {
            events.add("error " + e.getMessage());
        }

        String next() throws InterruptedException {
            // Waits at most 5 s and fails the test if nothing arrives.
            String event = events.poll(5, TimeUnit.SECONDS);
            assertNotNull(event, "no event in time");
            return event;
        }

        /** The next event that starts with prefix, passing over others. */
        String next(String prefix) throws InterruptedException {
            // The deadline is fixed once, so the skipped events and the match share one 5 s budget
            // instead of 5 s each.
            long end = System.currentTimeMillis() + 5000;
            String event;
            do {
                event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS);
                assertNotNull(event, "no " + prefix + " in time");
            } while (!event.startsWith(prefix));
            return event;
        }

        void none(long millis) throws InterruptedException {
            // Asserts that no event at all arrives within millis.
            assertNull(events.poll(millis, TimeUnit.MILLISECONDS));
        }
    }
}
