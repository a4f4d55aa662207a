/*
 * Opens outgoing TCP connections that share one event loop group and one channel group, both
 * created in open, which must run before conn. Each conn builds a fresh Bootstrap and asks the
 * initializer factory (websocket by default) for a pipeline carrying the request, auth info,
 * channel group, handler and promise. It then connects to the request's host and port. A failed
 * connect fails the promise with HTTP 408, while success is left to the initializer. destory
 * closes the channel group and shuts down the loop group.
 */
package w.netty.connector;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.GlobalEventExecutor;

import java.util.concurrent.TimeUnit;

import v.VContext;
import v.common.unit.VStatusObject;

import w.Wession;
import w.handler.WeaveMediumHandler;
import w.medium.WeaveConnector;
import w.netty.NettyBuf;
import w.netty.websocket.connector.WSConnectorInitializerFactory;
import w.unit.WeaveAuthInfo;
import w.unit.WeaveException;
import w.unit.WeavePromise;
import w.unit.WeaveRequest;

public class NettyConnector extends VStatusObject implements WeaveConnector
{
	protected WeaveMediumHandler handler;
	protected byte status;
	protected EventLoopGroup loopGroup;
	protected ChannelGroup chGroup;
	protected final ByteBufAllocator allocator;
	protected NettyConnectorInitializerFactory initializerFactory;

	public NettyConnector()
	{
		this(null);
	}

	/**
	 * A null allocator falls back to the pooled default. The initializer factory stays unset until
	 * getFactory needs it.
	 */
	public NettyConnector(ByteBufAllocator allocator)
	{
		this.allocator = allocator == null ? PooledByteBufAllocator.DEFAULT : allocator;
	}

	public final void setInitializerFactpry(NettyConnectorInitializerFactory initializerFactory)
	{
		this.initializerFactory = initializerFactory;
	}

	@Override
	public final void open(WeaveMediumHandler handler)
	{
		if (!initing(this))
		{
			return;
		}

		try
		{
			this.handler = handler;
			// Futures of the channel group are driven by GlobalEventExecutor rather than by
			// loopGroup.
			this.chGroup = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
			this.loopGroup = createGroup();
		}
		finally
		{
			inited(this);
		}
	}

	@Override
	public final void destory()
	{
		if (!forceDestorying(this))
		{
			return;
		}

		try
		{
			// The null checks let destory run even if open never set these fields.
			if (chGroup != null)
			{
				try
				{
					chGroup.close().sync();
				}
				catch (InterruptedException e)
				{
				}
			}
			if (loopGroup != null)
			{
				loopGroup.shutdownGracefully(100, 100, TimeUnit.MILLISECONDS);
			}
			loopGroup = null;
			chGroup = null;
		}
		finally
		{
			destoryed(this);
		}
	}

	@Override
	public final void conn(final byte setName, final WeaveRequest request, final WeaveAuthInfo info,
			final WeavePromise<Wession> promise)
	{
		// loopGroup and chGroup exist only after open, so conn refuses before then.
		if (!isInit())
		{
			throw new WeaveException("connector not inited");
		}

		Bootstrap bootstrap = new Bootstrap();
		configBootstrap(setName, request, bootstrap);
		bootstrap.channel(NioSocketChannel.class);
		bootstrap.group(loopGroup);
		// A new initializer is built per connection so that it can capture this request's promise
		// and auth info.
		bootstrap.handler(getFactory().createInitializer(setName, request, info, chGroup, handler, promise));
		bootstrap.connect(request.getHost(), request.getPort())
				.addListener(new GenericFutureListener<Future<? super Void>>()
				{
					@Override
					public void operationComplete(Future<? super Void> future) throws Exception
					{
						if (!future.isSuccess())
						{
							// Any connect failure, including hitting the 30 s connect timeout, is
							// reported as 408.
							promise.fail(HttpResponseStatus.REQUEST_TIMEOUT.code());
						}
					}
				});
	}

	/**
	 * Lazily installs WSConnectorInitializerFactory when none was set. The lock keeps concurrent
	 * first calls from creating more than one default.
	 */
	private final NettyConnectorInitializerFactory getFactory()
	{
		if (initializerFactory == null)
		{
			synchronized (this)
			{
				if (initializerFactory == null)
				{
					initializerFactory = new WSConnectorInitializerFactory();
				}
			}
		}
		return initializerFactory;
	}

	/**
	 * A capacity of zero or less uses the allocator's default initial capacity; otherwise that
	 * exact capacity is requested.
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

	/**
	 * One group of VContext.CORE_NUM threads serves all connections; subclasses may override this.
	 */
	protected EventLoopGroup createGroup()
	{
		return new NioEventLoopGroup(VContext.CORE_NUM);
	}

	/**
	 * Sets a 30 s connect timeout, 2 KiB socket buffers and no Nagle. setName and request go
	 * unused here but are available to overrides.
	 */
	protected void configBootstrap(byte setName, final WeaveRequest request, Bootstrap bootstrap)
	{
		/* bootstrap option */
		bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 30 * 1000);
		bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
		bootstrap.option(ChannelOption.SO_RCVBUF, 2 * 1024);
		bootstrap.option(ChannelOption.SO_SNDBUF, 2 * 1024);
		bootstrap.option(ChannelOption.TCP_NODELAY, true);
	}

}
