package w.netty.websocket.acceptor;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.FullHttpResponse;

import org.junit.jupiter.api.Test;

class WSAcceptorInitHandlerTest {

    @Test
    void aMessageThatIsNoHttpRequestGets400() {
        EmbeddedChannel ch = new EmbeddedChannel(new WSAcceptorInitHandler(null));
        ch.writeInbound("not http");
        assertEquals(400, ((FullHttpResponse) ch.readOutbound()).status().code());
        assertFalse(ch.isOpen());
    }
}
