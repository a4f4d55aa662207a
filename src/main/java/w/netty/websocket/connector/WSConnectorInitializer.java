/*
 * Builds the client pipeline for one outgoing WebSocket connection: optional TLS, HTTP client
 * codec, response aggregation, then the connection handler. That handler is created once in the
 * constructor and added to the channel this initializer sets up.
 */
package w.netty.websocket.connector;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpClientCodec;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;

import w.handler.WeaveMediumHandler;
import w.unit.WeaveRequest;

final class WSConnectorInitializer extends ChannelInitializer<SocketChannel> {

	private final WSConnectorChannelHandler connHandler;
	private final WeaveRequest request;

	WSConnectorInitializer(WeaveMediumHandler handler, ChannelGroup chGroup, WSConnectorRequestData requestData) {
		this.connHandler = new WSConnectorChannelHandler(handler, chGroup, requestData);
		this.request = requestData.request;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception {
		ChannelPipeline pipeline = ch.pipeline();
		// Enable HTTPS if necessary.
		if(this.request.isSsl()) {
			// The request's host and port are passed as the TLS engine's peer host and port.
			SslContext sslCtx = SslContextBuilder.forClient().build();
			ch.pipeline().addLast(sslCtx.newHandler(ch.alloc(), this.request.getHost(), this.request.getPort()));
		}
		pipeline.addLast(new HttpClientCodec());
		// Aggregates the handshake response into one FullHttpResponse with at most 8192 bytes of
		// body, the form handleHttpMsg requires.
		pipeline.addLast(new HttpObjectAggregator(8192));
		pipeline.addLast(this.connHandler);
	}

}
