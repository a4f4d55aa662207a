/*
 * Dispatches WebSocket frames of an accepted connection to the WeaveMediumHandler for one bound
 * session. Each frame first stamps the medium's last input time, then goes to the callback for its
 * type, and channel close and exceptions are reported for the same session.
 */
package w.netty.websocket.acceptor;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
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

final class WSAcceptorChannelHandler extends SimpleChannelInboundHandler<Object> {
	
	private final WeaveMediumHandler handler;
	private final Wession session;
	private final WSAcceptorMedium medium;
	
	public WSAcceptorChannelHandler(WeaveMediumHandler handler, Wession session, WSAcceptorMedium medium){
		this.handler = handler;
		this.session = session;
		this.medium = medium;
	}

	@Override
	protected void channelRead0(ChannelHandlerContext ctx, Object t) throws Exception {
		// A false return from setLastInputTime drops the frame without any handler callback.
		if(!medium.setLastInputTime(DateHelper.curTime())) return;
		// Types are matched by exact class, so a subclass of one of these frame classes matches no
		// branch and is ignored.
		Class<? extends Object> c = t.getClass();
		if(c == TextWebSocketFrame.class) {
			this.handler.onTextMsg(this.session, ((TextWebSocketFrame) t).text());
		}else if(c == BinaryWebSocketFrame.class) {
			this.handler.onBinaryMsg(this.session, new NettyBuf(((WebSocketFrame) t).content()));
		}else if(c == PingWebSocketFrame.class) {
			this.handler.onPingMsg(this.session, new NettyBuf(((WebSocketFrame) t).content()));
		}else if(c == PongWebSocketFrame.class) {
			this.handler.onPongMsg(this.session, new NettyBuf(((WebSocketFrame) t).content()));
		}else if(c == CloseWebSocketFrame.class) {
			this.handler.onCloseMsg(this.session);
		}
	}

	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// onDestory runs before the inactive event is passed on, so later handlers see the event
		// only after the handler has been told.
		this.handler.onDestory(this.session);
		ctx.fireChannelInactive();
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
		this.handler.onError(this.session, cause);
	}

}
