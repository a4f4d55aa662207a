package w.netty.acceptor;

import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.ssl.SslContext;

import w.handler.WeaveMediumHandler;

/**
 * Sets up each accepted channel for HTTP: an SslHandler first when an SslContext is set, then the
 * server codec and an aggregator, so the next handler reads a FullHttpRequest. Subclasses add
 * their own handlers in initChannel0.
 */
public abstract class NettyHttpChannelInitializer extends NettyAcceptorInitializer
{
	protected WeaveMediumHandler handler;
	protected SslContext sslCtx;

	@Override
	protected void init(WeaveMediumHandler handler, SslContext sslCtx)
	{
		this.handler = handler;
		this.sslCtx = sslCtx;
	}

	@Override
	protected void initChannel(SocketChannel ch) throws Exception
	{
		ChannelPipeline pipeline = ch.pipeline();
		if (sslCtx != null)
		{
			pipeline.addLast(sslCtx.newHandler(ch.alloc()));
		}
		pipeline.addLast(new HttpServerCodec());
		pipeline.addLast(new HttpObjectAggregator(65536));
		initChannel0(pipeline);
	}

	protected abstract void initChannel0(ChannelPipeline pipeline);

	@Override
	public void destory()
	{
	}
}
