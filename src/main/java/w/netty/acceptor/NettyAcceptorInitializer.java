/*
 * Base for the per-connection pipeline setup: init receives the medium handler and optional TLS
 * context before binding, and destory releases it.
 */
package w.netty.acceptor;

import io.netty.channel.ChannelInitializer;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.ssl.SslContext;

import v.Destoryable;

import w.handler.WeaveMediumHandler;

public abstract class NettyAcceptorInitializer extends ChannelInitializer<SocketChannel> implements Destoryable
{
	protected abstract void init(WeaveMediumHandler handler, SslContext sslCtx);

}
