/*
 * Supplies NettyConnector with a fresh pipeline initializer for each outgoing connection, given
 * the set name, request, auth info, shared channel group, handler and the promise to settle with
 * the Wession.
 */
package w.netty.connector;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.socket.SocketChannel;

import w.Wession;
import w.handler.WeaveMediumHandler;
import w.unit.WeaveAuthInfo;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

public interface NettyConnectorInitializerFactory
{
	ChannelInitializer<SocketChannel> createInitializer(byte setName, final WeaveRequest request, final WeaveAuthInfo info,
			final ChannelGroup chGroup, final WeaveMediumHandler handler, final WeavePromise<Wession> promise);

}
