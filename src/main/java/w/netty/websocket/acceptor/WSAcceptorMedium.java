/*
 * Acceptor-side WebSocket medium: the inherited channel medium, reporting that this end did not
 * initiate the connection.
 */
package w.netty.websocket.acceptor;

import io.netty.channel.Channel;

import w.netty.websocket.WebsocketMedium;

final class WSAcceptorMedium extends WebsocketMedium {

	protected WSAcceptorMedium(Channel channel) {
		super(channel);
	}

	@Override
	public boolean isConnector() {
		return false;
	}

}
