/*
 * Runs TCP servers for a list of addresses, each on its own Netty ServerBootstrap, and hands every
 * accepted connection to one shared channel initializer that already holds the medium handler and
 * the optional TLS context. open binds the addresses in turn. It records each bound server channel
 * and each event loop group used, so destory can close the channels and shut the groups down. Both
 * methods are wrapped by the inherited VStatusObject guards. useSsl has to be called before open,
 * because open passes sslCtx to the initializer only once.
 */
package w.netty.acceptor;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslContextBuilder;
import io.netty.handler.ssl.util.SelfSignedCertificate;

import java.net.InetSocketAddress;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import v.VContext;
import v.common.unit.VStatusObject;

import w.handler.WeaveMediumHandler;
import w.medium.WeaveAcceptor;
import w.netty.NettyBuf;
import w.netty.websocket.acceptor.WSAcceptorInitializer;
import w.unit.WeaveException;

public class NettyAcceptor extends VStatusObject implements WeaveAcceptor
{
	/**
	 * Used as an identity set. The shared worker group is put once per address but stored only
	 * once, so destory shuts each group down a single time.
	 */
	protected final IdentityHashMap<EventLoopGroup, Void> loopGroups = new IdentityHashMap<>();
	protected final List<Channel> serverChs                          = new LinkedList<>();
	protected final ByteBufAllocator allocator;

	protected EventLoopGroup commonWorkerGroup;
	protected NettyAcceptorInitializer channelInitializer;
	protected SslContext sslCtx;

	public NettyAcceptor()
	{
		this(null);
	}

	/**
	 * A null allocator falls back to PooledByteBufAllocator.DEFAULT, and the initializer defaults
	 * to the websocket one.
	 */
	public NettyAcceptor(ByteBufAllocator allocator)
	{
		this(allocator, new WSAcceptorInitializer());
	}

	public NettyAcceptor(ByteBufAllocator allocator, NettyAcceptorInitializer channelInitializer)
	{
		this.allocator          = allocator == null ? PooledByteBufAllocator.DEFAULT : allocator;
		this.channelInitializer = channelInitializer;
	}

	public final NettyAcceptor setChannelInitializer(NettyAcceptorInitializer channelInitializer)
	{
		this.channelInitializer = channelInitializer;
		return this;
	}

	public final NettyAcceptor unuseSsl()
	{
		return useSsl(null);
	}

	public final NettyAcceptor useSsl(String fqdn)
	{
		return useSsl(fqdn, null, null);
	}

	/**
	 * A null fqdn clears TLS. Otherwise a self-signed certificate is generated for that name,
	 * using the explicit validity window whenever notBefore is non-null. In that case a null
	 * notAfter fails on unboxing, and the catch turns that into a WeaveException.
	 */
	public final NettyAcceptor useSsl(String fqdn, Long notBefore, Long notAfter)
	{
		if (fqdn == null)
		{
			sslCtx = null;
		}
		else
		{
			try
			{
				SelfSignedCertificate certificate;
				if (notBefore == null)
				{
					certificate = new SelfSignedCertificate(fqdn);
				}
				else
				{
					certificate = new SelfSignedCertificate(fqdn, new Date(notBefore), new Date(notAfter));
				}
				sslCtx = SslContextBuilder.forServer(certificate.certificate(), certificate.privateKey()).build();
			}
			catch (Exception e)
			{
				// The cause is dropped and only this message is reported. sslCtx keeps its earlier
				// value because the assignment never ran.
				throw new WeaveException("can not create ssl context.");
			}
		}

		return this;
	}

	@Override
	public final void open(List<InetSocketAddress> addresses, WeaveMediumHandler handler)
	{
		// When the inherited initing guard refuses, open returns without binding anything.
		if (!initing(this))
		{
			return;
		}

		try
		{
			// The initializer is prepared once, before any bind, and the same instance becomes the
			// child handler for every address.
			channelInitializer.init(handler, sslCtx);

			for (InetSocketAddress address : addresses)
			{
				ServerBootstrap bootstrap = new ServerBootstrap();
				configBootstrap(address, bootstrap);
				configGroup(address, bootstrap);
				bootstrap.channel(NioServerSocketChannel.class);
				// Both groups are recorded before bind, so destory can shut them down even if this
				// bind fails.
				loopGroups.put(bootstrap.group(), null);
				loopGroups.put(bootstrap.childGroup(), null);
				bootstrap.childHandler(channelInitializer);

				try
				{
					ChannelFuture future = bootstrap.bind(address);
					// sync blocks until the bind finishes. The WeaveExceptions thrown inside this
					// try are themselves caught below and wrapped once more.
					future.sync();

					if (!future.isSuccess())
					{
						destory();
						throw new WeaveException(future.cause());
					}

					Channel channel = future.channel();
					if (channel == null)
					{
						destory();
						throw new WeaveException("acceptor bind failure.");
					}
					serverChs.add(channel);
				}
				catch (Throwable e)
				{
					// destory closes the server channels already bound for earlier addresses and
					// shuts down the recorded groups before the failure is rethrown.
					destory();
					throw new WeaveException(e);
				}
			}
		}
		finally
		{
			// inited runs whether binding succeeded or threw.
			inited(this);
		}
	}

	@Override
	public final void destory()
	{
		// Closes each server channel and waits for it, ignoring interruption so the remaining
		// channels still get closed. It then shuts down each recorded group with a 100 ms quiet
		// period and timeout, clears both records and destroys the initializer.
		if (!forceDestorying(this))
		{
			return;
		}

		try
		{
			for (Channel channel : serverChs)
			{
				try
				{
					channel.close().sync();
				}
				catch (InterruptedException e)
				{
				}
			}
			for (EventLoopGroup group : loopGroups.keySet())
			{
				group.shutdownGracefully(100, 100, TimeUnit.MILLISECONDS);
			}
			serverChs.clear();
			loopGroups.clear();
			channelInitializer.destory();
		}
		finally
		{
			destoryed(this);
		}
	}

	/**
	 * Synchronized so that concurrent callers create only one worker group, sized
	 * VContext.CORE_NUM_DOUBLE threads.
	 */
	private final synchronized EventLoopGroup getCommonWorkerGroup()
	{
		if (commonWorkerGroup == null)
		{
			commonWorkerGroup = new NioEventLoopGroup(VContext.CORE_NUM_DOUBLE);
		}
		return commonWorkerGroup;
	}

	/**
	 * By default each address gets its own single-threaded group for accepting, while accepted
	 * connections share the common worker group.
	 */
	protected void configGroup(InetSocketAddress address, ServerBootstrap bootstrap)
	{
		bootstrap.group(new NioEventLoopGroup(1), getCommonWorkerGroup());
	}

	/**
	 * The server socket gets a backlog of 10240 and 64 KiB buffers. Accepted sockets get
	 * keepalive, no Nagle and 2 KiB buffers. Channels use the pooled default allocator; the
	 * allocator field feeds only allocate.
	 */
	protected void configBootstrap(InetSocketAddress address, ServerBootstrap bootstrap)
	{
		/* bootstrap option */
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60 * 1000);
		bootstrap.option(ChannelOption.SO_BACKLOG, 10240);
		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		bootstrap.option(ChannelOption.SO_RCVBUF, 64 * 1024);
		bootstrap.option(ChannelOption.SO_SNDBUF, 64 * 1024);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
		/* child option */
		bootstrap.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, 60 * 1000);
		bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
		bootstrap.childOption(ChannelOption.TCP_NODELAY, true);
		bootstrap.childOption(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		bootstrap.childOption(ChannelOption.SO_RCVBUF, 2 * 1024);
		bootstrap.childOption(ChannelOption.SO_SNDBUF, 2 * 1024);
	}

	/**
	 * A capacity of zero or less takes the allocator's default initial capacity. For example,
	 * allocate(512) calls buffer(512), while allocate(0) calls buffer().
	 */
	@Override
	public NettyBuf allocate(int capacity)
	{
		ByteBuf buf;
		if (capacity > 0)
		{
			buf = allocator.buffer(capacity);
		}
		else
		{
			buf = allocator.buffer();
		}

		return new NettyBuf(buf);
	}
}
