/*
 * Tests for WeaveRequest and the URL, query-string and Netty helpers. They check requests parsed
 * from a URL, requests built from host, port and path, parameter and cookie encoding, and typed
 * parameter lookup. They also check query and cookie parsing edge cases, the conversion of a Netty
 * request into a WeaveRequest, and status responses that either keep the channel open or close it.
 */
package w.unit;

import static org.junit.jupiter.api.Assertions.*;

import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.codec.http.DefaultFullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.Map;

import org.junit.jupiter.api.Test;

import w.netty.NettyUtil;
import w.util.WeaveUtil;

class WeaveRequestTest {

    @Test
    void requestFromAUrl() {
        // The scheme wss makes the request SSL, the port comes from the URL, the path stays apart
        // from the query, and %20 in a parameter is decoded to a space.
        WeaveRequest req = new WeaveRequest("wss://example.org:8443/chat?id=a%20b");
        assertTrue(req.isSsl());
        assertEquals("wss", req.getProtocol());
        assertEquals("example.org", req.getHost());
        assertEquals(8443, req.getPort());
        assertEquals("/chat", req.getUri());
        assertEquals("a b", req.getParam("id"));
        req.setParam("n", 1);
        // On output the space is encoded as '+', and parameters follow insertion order, so n comes
        // after id.
        assertEquals("wss://example.org:8443/chat?id=a+b&n=1", req.buildUrl());

        WeaveRequest plain = new WeaveRequest("ws://h");
        assertFalse(plain.isSsl());
        // Without a port the request takes 80, and buildUrl leaves that default port out.
        assertEquals(80, plain.getPort());
        assertEquals("/", plain.getUri());
        assertEquals("ws://h/", plain.buildUrl());
    }

    @Test
    void requestFromParts() {
        WeaveRequest req = new WeaveRequest("", 81, "/p");
        req.setParam("a", "1 2").setParam("b", "").setParam("n", 7).setParam("gone", "x").setParam("gone", null);
        assertEquals("ws://127.0.0.1:81/p?a=1+2&b=&n=7", req.buildUrl());
        // A request built with no arguments has nothing to build a URL from and throws
        // NullPointerException.
        assertThrows(NullPointerException.class, new WeaveRequest()::buildUrl);

        assertNull(req.buildCookie());
        req.setCookie("a", "1").setCookie("b", "2");
        // No cookies gives null; cookies are joined with "; " in insertion order.
        assertEquals("a=1; b=2", req.buildCookie());

        // Typed lookups parse the stored string to the requested type; "1 2" does not parse as a
        // number and a missing key has nothing to parse, so both return the default -1.
        assertEquals(Integer.valueOf(7), req.getParam("n", Integer.class, -1));
        assertEquals(Long.valueOf(7), req.getParam("n", Long.class, -1L));
        assertEquals(Integer.valueOf(-1), req.getParam("a", Integer.class, -1));
        assertEquals(Integer.valueOf(-1), req.getParam("missing", Integer.class, -1));
        assertEquals(Boolean.TRUE, req.setParam("on", "true").getParam("on", Boolean.class, false));
        assertEquals("1 2", req.getParam("a", String.class, null));
    }

    @Test
    void uriInfoAndQueryStrings() {
        // The split happens at the first '?' only, so the later '?' stays inside the value "/a?b".
        UriInfo info = WeaveUtil.getUriInfo("/chat?id=7&next=/a?b");
        assertEquals("/chat", info.uri);
        assertEquals("7", info.params.get("id"));
        assertEquals("/a?b", info.params.get("next"));
        assertTrue(WeaveUtil.getUriInfo("/p?").params.isEmpty());
        assertEquals("/p", WeaveUtil.getUriInfo("/p").uri);

        // The later a=2 overrides a=1. A key with no '=' maps to null, %20 is decoded, and the
        // empty piece between "&&" yields the key "".
        Map<String, String> q = WeaveUtil.parseQueryStr("a=1&b&c=%20x&&a=2");
        assertEquals("2", q.get("a"));
        assertTrue(q.containsKey("b") && q.get("b") == null);
        assertEquals(" x", q.get("c"));
        assertTrue(q.containsKey(""));
        assertEquals("/chat", WeaveUtil.getPath("/chat?next=/a?b"));
        assertEquals("/a", WeaveUtil.getPath("/a"));
    }

    @Test
    void nettyRequestsCookiesAndStatusResponses() {
        // Cookies split at the first '=' only, so "c=x=y" keeps "x=y", and a name without '=' maps
        // to null.
        Map<String, String> cookies = NettyUtil.getCookie("a=1; b; c=x=y");
        assertEquals("1", cookies.get("a"));
        assertTrue(cookies.containsKey("b") && cookies.get("b") == null);
        assertEquals("x=y", cookies.get("c"));

        DefaultFullHttpRequest http = new DefaultFullHttpRequest(HttpVersion.HTTP_1_1, HttpMethod.GET, "/chat?id=7&x=%41");
        http.headers().set("Host", "h:8080").set("Cookie", "s=1; t=2").set("X-A", "v");
        // The query is decoded (%41 becomes "A"), and the Host header "h:8080" is split into host
        // and port.
        WeaveRequest req = NettyUtil.buildReq(http);
        assertEquals("/chat", req.getUri());
        assertEquals("7", req.getParam("id"));
        assertEquals("A", req.getParam("x"));
        assertEquals("h", req.getHost());
        assertEquals(8080, req.getPort());
        assertEquals("2", req.getCookie("t"));
        assertEquals("v", req.getHeader("X-A"));

        EmbeddedChannel keep = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // A reply built from a keep-alive HTTP/1.1 request carries Content-Length 0 and Connection
        // keep-alive, and the channel stays open.
        NettyUtil.sendStatusResp(keep.pipeline().firstContext(), http, HttpResponseStatus.FORBIDDEN);
        FullHttpResponse resp = keep.readOutbound();
        assertEquals(403, resp.status().code());
        assertEquals("0", resp.headers().get("Content-Length"));
        assertEquals("keep-alive", resp.headers().get("Connection"));
        assertTrue(keep.isOpen());
        // This adds a wildcard Access-Control-Allow-Origin header to the response.
        NettyUtil.setHttpResponseAccess(resp);
        assertEquals("*", resp.headers().get("Access-Control-Allow-Origin"));

        EmbeddedChannel close = new EmbeddedChannel(new ChannelInboundHandlerAdapter());
        // Without a request and with false, the reply uses HTTP/1.1 and the channel is closed
        // afterward.
        NettyUtil.sendStatusResp(close.pipeline().firstContext(), HttpResponseStatus.NOT_FOUND, null, false);
        assertEquals(HttpVersion.HTTP_1_1, ((FullHttpResponse) close.readOutbound()).protocolVersion());
        assertFalse(close.isOpen());
    }
}
