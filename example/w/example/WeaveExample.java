/*
 * Runs either an echo server or a client that talks to it, chosen by the first program argument.
 * The server builds a framework around a NettyAcceptor, registers session set SET with an auth
 * handler that admits only requests carrying an id parameter, and sends every text and binary
 * message back on the session it came from. It then blocks its main thread forever. The client
 * builds a framework around a NettyConnector and registers the same SET with a handler that counts
 * down a latch for each text echo. It connects, sends each text, waits for the echoes, then closes
 * and exits 0 when all arrived and 1 otherwise.
 */
package w.example;

import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import v.VContext;
import v.common.unit.thread.VExecutor;

import w.DefWeaveBuilder;
import w.WeaveBuilder;
import w.WeaveFramework;
import w.Wession;
import w.buf.RefBuf;
import w.handler.VExecutorSessionHandler;
import w.handler.WeaveAuthHandler;
import w.handler.WeaveErrorHandler;
import w.handler.WeaveSessionAbsHandler;
import w.netty.acceptor.NettyAcceptor;
import w.netty.connector.NettyConnector;
import w.unit.AcceptAuthType;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

/**
 * The start: an echo server and a client for it.
 * <pre>
 * server [PORT] [ssl]   serves session set 1 on PORT (default 31492) until killed
 * client URL TEXT...    connects to URL, sends each TEXT and prints each echo
 * </pre>
 */
public final class WeaveExample {

    /**
     * Session set number; the server registers it and the client connects into it, so both sides
     * must use the same value.
     */
    static final byte SET = 1;

    /** The example's own auth info: a session is known by the request's id parameter. */
    static final class IdInfo implements WeaveAuthInfo {
        /**
         * The identity of a session; it must be non-null, because hash() calls hashCode on it.
         */
        final String id;

        IdInfo(String id) {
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

    public static void main(String[] args) throws Exception {
        // "server" alone binds DEF_PORT without SSL, while "server 9000 ssl" binds 9000 with SSL;
        // a port that is not a number makes parseInt throw NumberFormatException.
        if (args.length > 0 && "server".equals(args[0])) {
            server(args.length > 1 ? Integer.parseInt(args[1]) : WeaveFramework.DEF_PORT, args.length > 2 && "ssl".equals(args[2]));
        } else if (args.length > 2 && "client".equals(args[0])) {
            System.exit(client(args[1], args.length - 2, args));
        } else {
            System.out.println("usage: server [PORT] [ssl] | client URL TEXT...");
            // Exit code 2 marks bad usage, apart from the client's 0 and 1.
            System.exit(2);
        }
    }

    static void server(int port, boolean ssl) throws InterruptedException {
        NettyAcceptor acceptor = new NettyAcceptor();
        if (ssl) {
            // SSL is set on the acceptor before the acceptor is handed to the builder, and the
            // same flag adds "(wss)" to the printed line.
            acceptor.useSsl("localhost");
        }
        WeaveBuilder builder = DefWeaveBuilder.create();
        builder.setAcceptor(acceptor);
        builder.setBindPorts(port);
        // isAccept turns away any request with no id parameter.
        builder.createSetConfig(SET).setAuthHandler(new WeaveAuthHandler() {
            @Override
            public AcceptAuthType isAccept(InetSocketAddress localAddr, InetSocketAddress remoteAddr, WeaveRequest request) {
                return request.getParam("id") == null ? AcceptAuthType.REJECT : AcceptAuthType.ACCEPTED_AUTH;
            }

            @Override
            public HR<WeaveAuthInfo> onAcceptAuth(Wession wession, WeaveRequest request) {
                // Builds the session's auth info from the same id parameter that isAccept checked.
                return new HR<WeaveAuthInfo>(new IdInfo(request.getParam("id")));
            }

            @Override
            public boolean onConflict(Wession oldWession, Wession newWession) {
                // Returning true lets a new session with an id that is already in use replace the
                // old one, as ServerTest shows with Auth.replace.
                return true;
            }
        }).setSessionHandler(new VExecutorSessionHandler(new VExecutor(VContext.CORE_NUM), new WeaveSessionAbsHandler() {
            @Override
            public void onOpen(Wession wession, boolean isReConn) {
                System.out.println("open " + wession + " isReConn=" + isReConn);
            }

            @Override
            public void onTextMsg(Wession wession, String msg) {
                System.out.println("text " + wession + ": " + msg);
                wession.sendText(msg);
            }

            @Override
            public void onBinaryMsg(Wession wession, RefBuf buffer) {
                System.out.println("binary " + wession + ": " + buffer.remain() + " bytes");
                // Sends the received buffer back unchanged as a binary message.
                wession.sendBinary(buffer);
            }

            @Override
            public void onDisconn(Wession wession, boolean isClose) {
                System.out.println("disconnect " + wession + " isClose=" + isClose);
            }

            @Override
            public void onPingPongTimeout(Wession wession) {
                System.out.println("ping-pong timeout " + wession);
            }
        }, WeaveErrorHandler.NULL)).registerSet();
        WeaveFramework framework = builder.buildAndOpen();
        System.out.println("listening on " + framework.getBindAddresses() + (ssl ? " (wss)" : ""));
        // Joining the current thread never returns, so the server runs until the process is
        // killed.
        Thread.currentThread().join();
    }

    static int client(String url, int count, String[] args) throws InterruptedException {
        // One count per text sent, so each echo received counts down once.
        final CountDownLatch echoes = new CountDownLatch(count);
        WeaveBuilder builder = DefWeaveBuilder.create();
        builder.setConnector(new NettyConnector());
        // Only onTextMsg is overridden, so only text echoes count toward the latch.
        builder.createSetConfig(SET).setSessionHandler(new WeaveSessionAbsHandler() {
            @Override
            public void onTextMsg(Wession wession, String text) {
                System.out.println("echo: " + text);
                echoes.countDown();
            }
        }).registerSet();
        WeaveFramework framework = builder.buildAndOpen();
        try {
            WeavePromise<Wession> promise = framework.conn(SET, new WeaveRequest(url), new IdInfo("client"));
            // When await times out, isSucc is never checked; both a timeout and a refusal print
            // the response code and return 1.
            if (!promise.await(10000) || !promise.isSucc()) {
                System.out.println("connect failed, response code " + promise.respCode());
                return 1;
            }
            Wession session = promise.hr();
            // Starts at index 2 when count is args.length - 2, so the URL and the mode word are
            // skipped.
            for (int i = args.length - count; i < args.length; i++) {
                session.sendText(args[i]);
            }
            // Waits at most 10 s; the return value is 0 only if every echo arrived.
            boolean all = echoes.await(10, TimeUnit.SECONDS);
            session.sendCloseAndDestory();
            return all ? 0 : 1;
        } finally {
            // Runs on every path, including the early return 1.
            framework.destory();
        }
    }
}
