/*
 * Builds a WeaveRequest from a Netty HTTP request and sends bare HTTP responses over a channel
 * context. buildReq splits the URI into path and parameters, copies every header, takes host and
 * port from the Host header and parses the Cookie header into a map. The response helpers set
 * Content-Length and either keep the connection open or close it once the write completes. Two
 * more helpers add permissive cross-origin headers and swap a handler in the pipeline.
 */
package w.netty;

import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpRequest;
import io.netty.handler.codec.http.HttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;

import java.util.HashMap;
import java.util.Map;

import w.unit.UriInfo;
import w.unit.WeaveRequest;
import w.util.WeaveUtil;

public final class NettyUtil {

    public static final byte[] EMPTY_BUF = new byte[0];

    /**
     * Splits on ';', then on the first '=' only, trimming names and values. So "a=1; b=x=y; c"
     * gives a=1, b=x=y, and c mapped to null. A repeated name keeps its last value.
     */
    public static final Map<String, String> getCookie(String cookieStr) {
        Map<String, String> result = new HashMap<>();
        String[] cookies = cookieStr.split(";");
        for (String cookie : cookies) {
            String[] attrs = cookie.split("=", 2);
            if (attrs.length == 1) {
                result.put(attrs[0].trim(), null);
            } else {
                result.put(attrs[0].trim(), attrs[1].trim());
            }
        }
        return result;
    }

    public static final WeaveRequest buildReq(HttpRequest httpReq) {
        WeaveRequest req = new WeaveRequest();
        UriInfo uriInfo = WeaveUtil.getUriInfo(httpReq.getUri());
        req.setUri(uriInfo.uri);
        req.setParam(uriInfo.params);
        String cookieStr = null;
        // Every header, Cookie and Host included, is also stored unchanged through setHeader; when
        // Cookie or Host appears more than once, the last one decides the cookie string or the
        // host and port.
        for (Map.Entry<String, String> entry : httpReq.headers().entries()) {
            String k = entry.getKey();
            String v = entry.getValue();
            if ("Cookie".equalsIgnoreCase(k)) {
                cookieStr = v;
            } else {
                if ("Host".equalsIgnoreCase(k)) {
                    // Splits at the last ':' outside brackets. For example, "host:8080" gives host
                    // and 8080, and "[::1]:8080" gives [::1] and 8080. A non-numeric port makes
                    // parseInt throw NumberFormatException.
                    String[] hps = v.split(":(?=[^:\\]]*$)", 2);
                    req.setHost(hps[0]);
                    // With no port in the header, as in "example", the request's port is not set
                    // here.
                    if (hps.length == 2) {
                        req.setPort(Integer.parseInt(hps[1]));
                    }
                }
            }
            req.setHeader(k, v);
        }
        // An absent or empty Cookie header leaves the request's cookie map unset rather than
        // empty.
        if (cookieStr != null && cookieStr.length() > 0) {
            req.setCookie(getCookie(cookieStr));
        }
        return req;
    }

    public static final void sendStatusResp(ChannelHandlerContext cxt, HttpRequest req,
                                            HttpResponseStatus status) {
        sendStatusResp(cxt, status, req.getProtocolVersion(), HttpHeaders.isKeepAlive(req));
    }

    public static final void sendStatusResp(ChannelHandlerContext cxt,
                                            HttpResponseStatus status, HttpVersion version, boolean isKeepAlive) {
        // A null version falls back to HTTP/1.1; the response body is empty, so the Content-Length
        // set later is 0.
        FullHttpResponse resp = new DefaultFullHttpResponse(version == null ? HttpVersion.HTTP_1_1 : version, status);

        sendHttpResp(cxt, resp, isKeepAlive);
    }

    public static final void sendHttpResp(ChannelHandlerContext cxt, FullHttpResponse resp, boolean isKeepAlive) {
        // Content-Length is always set from the readable body bytes, replacing any value already
        // there.
        resp.headers().set("Content-Length", resp.content().readableBytes());
        // With keep-alive the header is set and the channel stays open; otherwise the CLOSE
        // listener closes the channel once the write completes, whether it succeeded or failed.
        if (isKeepAlive) {
            resp.headers().set("Connection", "keep-alive");
            cxt.writeAndFlush(resp);
        } else {
            cxt.writeAndFlush(resp).addListener(ChannelFutureListener.CLOSE);
        }
    }

    /**
     * Allows any origin and marks credentials as allowed on the given response.
     */
    public static final void setHttpResponseAccess(HttpResponse resp) {
        resp.headers().set("Access-Control-Allow-Origin", "*");        // cross domain
        resp.headers().set("Access-Control-Allow-Credentials", "true");
    }

    /**
     * 动态替换handler
     */
    public static final void replaceHandler(ChannelHandlerContext ctx, ChannelHandler oldHandler, ChannelHandler newHandler) {
        // Only the old handler's class is used, so the first pipeline handler of that type is
        // replaced, which need not be the oldHandler instance itself.
        replaceHandler(ctx, oldHandler.getClass(), newHandler);
    }

    public static final void replaceHandler(ChannelHandlerContext ctx, Class<? extends ChannelHandler> oldHandlerClass, ChannelHandler newHandler) {
        // Netty replaces the first handler assignable to the class and names the new one after its
        // simple class name; it throws if no such handler exists or if another handler already has
        // that name.
        ctx.pipeline().replace(oldHandlerClass, newHandler.getClass().getSimpleName(), newHandler);
    }
}
