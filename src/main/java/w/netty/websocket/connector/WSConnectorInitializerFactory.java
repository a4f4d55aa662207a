/*
 * Creates the WebSocket client initializer for one connect request. Each call bundles the set
 * name, request, target auth info and promise into new WSConnectorRequestData, which builds the
 * handshaker, and hands it to a new WSConnectorInitializer.
 */
package w.netty.websocket.connector;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.SocketChannel;

import w.Wession;
import w.handler.WeaveMediumHandler;
import w.netty.connector.NettyConnectorInitializerFactory;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

public final class WSConnectorInitializerFactory implements NettyConnectorInitializerFactory {

	@Override
	public ChannelInitializer<SocketChannel> createInitializer(byte setName, WeaveRequest request, WeaveAuthInfo targetInfo, ChannelGroup chGroup, WeaveMediumHandler handler, WeavePromise<Wession> promise) {
		// Throws WeaveException here, before any channel exists, if the request URL does not
		// parse.
		WSConnectorRequestData requestData = new WSConnectorRequestData(setName, request, targetInfo, promise);
		return new WSConnectorInitializer(handler, chGroup, requestData);
	}

}
