/*
 * Runs the client side of one outgoing WebSocket connection and settles its promise. The channel
 * joins the shared group when the handler is added, the handshake request goes out when it becomes
 * active, and the first inbound message is treated as the HTTP handshake response. A successful
 * upgrade makes a session through onConn and resolves the promise; an earlier failure rejects it
 * with an HTTP status code. Later frames go to the WeaveMediumHandler, and channel close reports
 * the session destroyed.
 */
package w.netty.websocket.connector;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import v.common.helper.DateHelper;

import w.Wession;
import w.handler.WeaveMediumHandler;
import w.netty.NettyBuf;
import w.unit.HR;

final class WSConnectorChannelHandler extends SimpleChannelInboundHandler<Object> {

	private final WeaveMediumHandler handler;
	private Wession session;
	private WSConnectorMedium medium;
	/**
	 * Set once the first inbound message has been seen; it separates the handshake-response stage
	 * from later frame traffic.
	 */
	private boolean isComplete = false;
	private final ChannelGroup chGroup;
	private WSConnectorRequestData requestData;//用一条链接后释放
	/**
	 * True once initSession has run, whether or not onConn produced a session.
	 */
	protected boolean isInit = false;

	public WSConnectorChannelHandler(WeaveMediumHandler handler, ChannelGroup chGroup, WSConnectorRequestData requestData) {
		this.handler = handler;
		this.chGroup = chGroup;
		this.requestData = requestData;
	}

	@Override
	public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
		chGroup.add(ctx.channel());
	}

	//该方法，在handlerAdded后执行
	@Override
	public void channelActive(ChannelHandlerContext ctx) throws Exception {
		this.requestData.handshaker.handshake(ctx.channel());
	}

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        this.handler.onError(this.session, cause);
    }

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object t) throws Exception {
		if(this.isInit) {
			this.handleWebSocketMsg(ctx, (WebSocketFrame) t);
		}else if(this.isComplete) {
			this.initSession(ctx.channel());
			this.handleWebSocketMsg(ctx, (WebSocketFrame) t);
		}else {//stage 1, handle http
			// Set before handling the response, so the channelInactive that follows the close
			// calls in handleHttpMsg does not also fail the promise with 408.
			this.isComplete = true;
			int r = this.handleHttpMsg(ctx, t);
			if(r == HttpResponseStatus.OK.code()) {
				this.initSession(ctx.channel());
			}else {
				// r is the failure code, e.g. the server's own 403, 501 for a non-HTTP message, or
				// 400 when finishHandshake throws.
				this.requestData.promise.fail(r);
				this.requestData = null;
			}
		}
	}
	
	private void initSession(Channel ch) {
		if(this.isInit) return;
		this.isInit = true;
		this.medium = new WSConnectorMedium(ch);
		HR<Wession> hr = this.handler.onConn(this.requestData.setName, this.medium, this.requestData.request, this.requestData.targetInfo);
		// A null session from onConn rejects the promise with 409; handleWebSocketMsg then closes
		// the channel on the first frame.
		if((this.session = hr.obj) == null) {
			this.requestData.promise.fail(HttpResponseStatus.CONFLICT.code());
		}else {
			this.handler.onOpen(this.session, hr.status == HttpResponseStatus.CONFLICT.code());
			this.requestData.promise.succ(this.session);
		}
		// requestData serves one connection only and is dropped here on both outcomes.
		this.requestData = null;
	}
	
	/**
	 * Returns 200 only when the response is 101 and finishHandshake accepts it; every other
	 * outcome closes the channel and returns a code for the promise.
	 */
	private int handleHttpMsg(ChannelHandlerContext ctx, Object t) {
		if(!(t instanceof FullHttpResponse)) {
			ctx.close();//close發生時，it triggers the 'channelInactive(ChannelHandlerContext)' method
			return HttpResponseStatus.NOT_IMPLEMENTED.code();
		}
		FullHttpResponse res = (FullHttpResponse) t;
		int code = res.getStatus().code();//http status code
		if(code != HttpResponseStatus.SWITCHING_PROTOCOLS.code()) {
			ctx.close();
			return code;
		}
		try {
			this.requestData.handshaker.finishHandshake(ctx.channel(), res);
		} catch (Throwable e) {
			ctx.close();
			return HttpResponseStatus.BAD_REQUEST.code();
		}
		return HttpResponseStatus.OK.code();
	}
	
	private void handleWebSocketMsg(ChannelHandlerContext ctx, WebSocketFrame frame) {
		if(this.session == null) {
			ctx.close();
			return;
		}
		// The boolean from setLastInputTime is ignored here, so each frame is dispatched.
		this.medium.setLastInputTime(DateHelper.curTime());
		if(frame instanceof TextWebSocketFrame) {
			this.handler.onTextMsg(this.session, ((TextWebSocketFrame) frame).text());
		}else if(frame instanceof BinaryWebSocketFrame) {
			this.handler.onBinaryMsg(this.session, new NettyBuf(frame.content()));
		}else if(frame instanceof PingWebSocketFrame) {
			this.handler.onPingMsg(this.session, new NettyBuf(frame.content()));
		}else if(frame instanceof PongWebSocketFrame) {
			this.handler.onPongMsg(this.session, new NettyBuf(frame.content()));
		}else if(frame instanceof CloseWebSocketFrame) {
			this.handler.onCloseMsg(this.session);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		this.chGroup.remove(ctx.channel());
		// The channel closed before any response arrived, so the pending connect fails with 408.
		if(!this.isComplete) {//断线
			this.requestData.promise.fail(HttpResponseStatus.REQUEST_TIMEOUT.code());
			this.requestData = null;
		}
		if(this.session != null)
			this.handler.onDestory(this.session);
		super.channelInactive(ctx);
	}

}
