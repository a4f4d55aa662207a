/*
 * Tests for the websocket acceptor on an EmbeddedChannel. One test sends a message that is not an
 * HTTP request and expects a 400 response and a closed channel. The other completes the handshake
 * listener with a failed write future and expects the channel closed without any call to the
 * medium handler.
 */
package w.netty.websocket.acceptor;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpResponse;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.channels.ClosedChannelException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import w.handler.WeaveMediumHandler;
import w.unit.WeaveRequest;

class WSAcceptorInitHandlerTest {

    @Test
    void aMessageThatIsNoHttpRequestGets400() {
        // The handler is built with null, and the plain string passes through the pipeline only to
        // draw the 400 reply.
        EmbeddedChannel ch = new EmbeddedChannel(new WSAcceptorInitHandler(null));
        ch.writeInbound("not http");
        assertEquals(400, ((FullHttpResponse) ch.readOutbound()).status().code());
        assertFalse(ch.isOpen());
    }

    @Test
    void aFailedHandshakeWriteMakesNoSession() throws Exception {
        final List<String> calls = new ArrayList<>();
        // A dynamic proxy records the name of every method invoked on the handler and returns
        // null, so an empty list proves no callback reached it.
        WeaveMediumHandler handler = (WeaveMediumHandler) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WeaveMediumHandler.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(method.getName());
                        return null;
                    }
                });
        EmbeddedChannel ch = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // The listener is completed with a failed future carrying ClosedChannelException, standing
        // for a handshake response whose write did not go through.
        new WSAcceptorHandshakeListener(ch.pipeline().firstContext(), ch, null, (byte) 1, null, new WeaveRequest(), handler)
                .operationComplete(ch.newFailedFuture(new ClosedChannelException()));
        assertTrue(calls.isEmpty(), calls.toString());
        assertFalse(ch.isOpen());
    }
}
