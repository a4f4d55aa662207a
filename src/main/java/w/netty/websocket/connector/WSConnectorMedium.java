/*
 * Connector-side WebSocket medium: the inherited channel medium, reporting that this end initiated
 * the connection.
 */
package w.netty.websocket.connector;

import io.netty.channel.Channel;

import w.netty.websocket.WebsocketMedium;

final class WSConnectorMedium extends WebsocketMedium {

	protected WSConnectorMedium(Channel channel) {
		super(channel);
	}

	@Override
	public boolean isConnector() {
		return true;
	}

}
