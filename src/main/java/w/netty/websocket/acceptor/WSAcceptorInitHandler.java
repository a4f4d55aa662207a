/*
 * Handles the first HTTP request on an accepted channel and decides whether it becomes a
 * WebSocket. The request must be a full HTTP request with a Sec-WebSocket-Version header and the
 * GET method, and Netty must offer a handshaker for its version. The WeaveMediumHandler then
 * accepts, rejects or asks for authentication, and only an accepted request is upgraded, with
 * WSAcceptorHandshakeListener finishing setup after the handshake write.
 */
package w.netty.websocket.acceptor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.HttpHeaders;
import io.netty.handler.codec.http.HttpMethod;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshaker;
import io.netty.handler.codec.http.websocketx.WebSocketServerHandshakerFactory;

import java.net.InetSocketAddress;

import w.handler.WeaveMediumHandler;
import w.netty.NettyUtil;
import w.unit.AcceptAuthType;
import w.unit.EmptyMedium;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveRequest;

/** the first channelhandler to handle 'Req' and trans to a more concrete channelhandler*/
final class WSAcceptorInitHandler extends SimpleChannelInboundHandler<Object> {
	
	private final WeaveMediumHandler handler;
	
	public WSAcceptorInitHandler(WeaveMediumHandler handler){
		this.handler = handler;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object t) throws Exception {
		// Anything but an aggregated request gets 400 with HTTP/1.1, since there is no request
		// version to echo.
		if(!(t instanceof FullHttpRequest)) {
			NettyUtil.sendStatusResp(ctx, HttpResponseStatus.BAD_REQUEST, HttpVersion.HTTP_1_1, false);
			return;
		}
		FullHttpRequest req = (FullHttpRequest) t;
		if(!req.headers().contains(HttpHeaders.Names.SEC_WEBSOCKET_VERSION)) {
	   		NettyUtil.sendStatusResp(ctx, req, HttpResponseStatus.NOT_ACCEPTABLE);
			return;
		}
		if(req.getMethod() != HttpMethod.GET) {
			NettyUtil.sendStatusResp(ctx, HttpResponseStatus.METHOD_NOT_ALLOWED, req.getProtocolVersion(), false);
			return;
		}
   		//握手
   		WebSocketServerHandshakerFactory wsFactory = new WebSocketServerHandshakerFactory("ws://example.com/", null, true);
   		WebSocketServerHandshaker handshaker = wsFactory.newHandshaker(req);
   		Channel ch = ctx.channel();
   		if (handshaker == null) {
   			// A null handshaker means the requested WebSocket version is unsupported; the version
   			// response is sent and the channel closes when that write finishes.
   			WebSocketServerHandshakerFactory.sendUnsupportedVersionResponse(ch).addListener(ChannelFutureListener.CLOSE);
        } else {
        	WeaveRequest request = NettyUtil.buildReq(req);
            InetSocketAddress remote = (InetSocketAddress) ch.remoteAddress();
            InetSocketAddress local = (InetSocketAddress) ch.localAddress();
            HR<AcceptAuthType> hr = this.handler.onAccept(local, remote, request);
            // A null result, a null type and NOT_ACCEPT all answer 404.
            if(hr == null || hr.obj == null || hr.obj ==  AcceptAuthType.NOT_ACCEPT) {
            	NettyUtil.sendStatusResp(ctx, HttpResponseStatus.NOT_FOUND, req.getProtocolVersion(), false);
            }else if(hr.obj ==  AcceptAuthType.REJECT) {
            	NettyUtil.sendStatusResp(ctx, HttpResponseStatus.UNAUTHORIZED, req.getProtocolVersion(), false);
            }else {
            	HR<WeaveAuthInfo> authHr = null;
            	// ACCEPTING_AUTH authenticates before the upgrade, using an EmptyMedium since no
            	// WebSocket channel exists yet, so a failure can still be answered with
            	// authHr.status as the HTTP code. Other accepted types leave authHr null for the
            	// listener to fill.
            	if(hr.obj ==  AcceptAuthType.ACCEPTING_AUTH) {
            		authHr = this.handler.onAuth((byte) hr.status, new EmptyMedium(remote, local), request);
            		if(authHr.obj == null) {
            			NettyUtil.sendStatusResp(ctx, HttpResponseStatus.valueOf(authHr.status), req.getProtocolVersion(), false);
            			return;
            		}
            	}
            	ChannelFuture f = handshaker.handshake(ctx.channel(), req);
    			// hr.status doubles as the set name and is cast to byte, so only its low 8 bits
    			// survive: a status of 300 becomes 44.
    			f.addListener(new WSAcceptorHandshakeListener(ctx, ch, this, (byte) hr.status, authHr, request, handler));
            }
        }
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		// No session exists at this stage, so the error is reported with a null session.
		this.handler.onError(null, cause);
	}
}
