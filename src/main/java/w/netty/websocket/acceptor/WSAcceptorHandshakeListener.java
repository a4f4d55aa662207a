/*
 * Finishes an accepted WebSocket connection once the server handshake response has been written.
 * On success it builds the acceptor medium and runs authentication if the init handler left it for
 * later. It then asks the handler for a session, swaps the init handler for a
 * WSAcceptorChannelHandler bound to that session, and reports the open. Any failure along the way
 * closes the channel.
 */
package w.netty.websocket.acceptor;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;

import w.Wession;
import w.handler.WeaveMediumHandler;
import w.netty.NettyUtil;
import w.unit.HR;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveRequest;

final class WSAcceptorHandshakeListener implements GenericFutureListener<Future<? super Void>> {

	private final ChannelHandlerContext ctx;
	private final Channel ch;
	private final WSAcceptorInitHandler oldHandler;
	private final byte setName;
	private final WeaveRequest request;
	private final WeaveMediumHandler handler;
	/**
	 * Not final: it is null when onAccept did not ask for auth before the handshake, and is then
	 * filled here from onAuth with the real medium.
	 */
	private HR<WeaveAuthInfo> authHr;
	
	public WSAcceptorHandshakeListener(ChannelHandlerContext ctx, Channel ch, WSAcceptorInitHandler oldHandler, byte setName, HR<WeaveAuthInfo> authHr, WeaveRequest request, WeaveMediumHandler handler) {
		this.ctx = ctx;
		this.ch = ch;
		this.oldHandler = oldHandler;
		this.setName = setName;
		this.authHr = authHr;
		this.request = request;
		this.handler = handler;
	}

	@Override
	public void operationComplete(Future<? super Void> future) throws Exception {
		// A failed handshake write means the peer is gone, so no session is made for it.
		if(!future.isSuccess()) {
			this.ctx.close();
			return;
		}
		WSAcceptorMedium medium = new WSAcceptorMedium(this.ch);
		if(this.authHr == null) {
			this.authHr = handler.onAuth(this.setName, medium, this.request);
			if(this.authHr.obj == null) {
				// The upgrade response has already gone out, so a failed auth here can only close
				// the channel, not answer with an HTTP status.
				this.ctx.close();
				return;
			}
		}
		HR<Wession> hr = this.handler.onConn(this.setName, medium, this.request, this.authHr.obj);
		if(hr.obj == null) {
			this.ctx.close();
			return;
		}
		WSAcceptorChannelHandler h = new WSAcceptorChannelHandler(this.handler, hr.obj, medium);
		//切换控制类为正常的channelhandler类
		NettyUtil.replaceHandler(this.ctx, this.oldHandler, h);
		// The second argument is true only when onConn reported status 409 (CONFLICT).
		this.handler.onOpen(hr.obj, hr.status == HttpResponseStatus.CONFLICT.code());
	}

}
