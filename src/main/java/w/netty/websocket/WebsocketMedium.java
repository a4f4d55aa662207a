/*
 * Adapts a Netty channel to WeaveMedium by writing WebSocket frames and tracking ping, input and
 * output times. buildBuf turns payloads (byte arrays, NettyBuf or RefBuf) into ByteBufs, and
 * buildBufs joins several of them into one composite buffer. Input timeout is latched: once
 * isInputTimeout finds lastInputTime before the deadline, inputStatus goes false and later
 * setLastInputTime calls are refused. Destroying the medium closes the channel.
 */
package w.netty.websocket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.CompositeByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.handler.codec.http.websocketx.BinaryWebSocketFrame;
import io.netty.handler.codec.http.websocketx.CloseWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PingWebSocketFrame;
import io.netty.handler.codec.http.websocketx.PongWebSocketFrame;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketFrame;

import java.net.InetSocketAddress;

import v.common.helper.DateHelper;

import w.buf.RefBuf;
import w.medium.WeaveMedium;
import w.netty.NettyBuf;
import w.netty.NettyUtil;

public abstract class WebsocketMedium implements WeaveMedium
{
	protected final Channel ch;
	/**
	 * Starts true and is only ever set to false in this class.
	 */
	private volatile boolean inputStatus;
	private volatile long lastInputTime;
	private long lastOutputTime;
	private long lastPingTime;

	protected WebsocketMedium(Channel ch)
	{
		this.ch = ch;

		long curTime = DateHelper.curTime();
		this.lastPingTime = curTime;
		this.lastInputTime = curTime;
		this.lastOutputTime = curTime;
		this.inputStatus = true;
	}

	@Override
	public String mediumName()
	{
		return "WS";
	}

	public Channel channel()
	{
		return ch;
	}

	@Override
	public final void destory()
	{
		ch.close();
	}

	@Override
	public final boolean isOpen()
	{
		return ch.isOpen();
	}

	@Override
	public final InetSocketAddress remoteAddress()
	{
		return (InetSocketAddress) ch.remoteAddress();
	}

	@Override
	public final InetSocketAddress localAddress()
	{
		return (InetSocketAddress) ch.localAddress();
	}

	@Override
	public final long lastPingTime()
	{
		return lastPingTime;
	}

	@Override
	public final long lastInputTime()
	{
		return lastInputTime;
	}

	@Override
	public final long lastOutputTime()
	{
		return lastOutputTime;
	}

	/**
	 * Example: with lastInputTime 1000 and deadline 1500, the first call marks the timeout and
	 * zeroes lastInputTime but still returns false. Every later call returns true.
	 */
	@Override
	public final boolean isInputTimeout(long deadline)
	{
		if (inputStatus)
		{
			if (lastInputTime < deadline)
			{
				inputStatus = false;
				lastInputTime = 0l;
			}
			return false;
		}

		return true;
	}

	/**
	 * Records the time and returns true while input is live. After a timeout, the stored time is
	 * reset to 0 and false is returned.
	 */
	public final boolean setLastInputTime(long lastInputTime)
	{
		this.lastInputTime = lastInputTime;
		if (inputStatus)
		{
			return true;
		}

		this.lastInputTime = 0l;
		return false;
	}

	@Override
	public void setLastPingTime(long lastPingTime)
	{
		this.lastPingTime = lastPingTime;
	}

	@Override
	public boolean sendPing()
	{
		return sendMsg(new PingWebSocketFrame());
	}

	@Override
	public boolean sendPong()
	{
		return sendMsg(new PongWebSocketFrame());
	}

	@Override
	public boolean sendPing(Object payload)
	{
		return sendMsg(new PingWebSocketFrame(buildBuf(payload)));
	}

	@Override
	public boolean sendPong(Object payload)
	{
		return sendMsg(new PongWebSocketFrame(buildBuf(payload)));
	}

	@Override
	public boolean sendClose(boolean closeAfter)
	{
		// With closeAfter, the channel closes once the frame write completes. The result is true
		// either way.
		CloseWebSocketFrame frame = new CloseWebSocketFrame();
		if (closeAfter)
		{
			ch.writeAndFlush(frame).addListener(ChannelFutureListener.CLOSE);
		}
		else
		{
			ch.writeAndFlush(frame);
		}
		return true;
	}

	@Override
	public boolean sendText(String text)
	{
		return sendMsg(new TextWebSocketFrame(text));
	}

	@Override
	public boolean sendBinary(Object data)
	{
		return sendMsg(new BinaryWebSocketFrame(buildBuf(data)));
	}

	@Override
	public boolean sendBinary(Object[] datas)
	{
		return sendMsg(new BinaryWebSocketFrame(buildBufs(datas)));
	}

	/**
	 * lastOutputTime is updated even if the write fails. A real result is returned only when the
	 * write has already finished; a pending write counts as success.
	 */
	protected final boolean sendMsg(WebSocketFrame frame)
	{
		ChannelFuture future = ch.writeAndFlush(frame);
		this.lastOutputTime = DateHelper.curTime();
		if (future.isDone())
		{
			return future.isSuccess();
		}

		return true;
	}

	@Override
	protected final void finalize() throws Throwable
	{
		destory();
	}

	/**
	 * A null payload gives an empty wrapped buffer, and byte arrays are wrapped without copying.
	 * An exact NettyBuf is retained so that the frame's release does not free the caller's buffer.
	 * Any other type is cast to RefBuf and copied via toArray.
	 */
	protected final static ByteBuf buildBuf(Object data)
	{
		if (data == null)
		{
			return Unpooled.wrappedBuffer(NettyUtil.EMPTY_BUF);
		}

		Class<?> cls = data.getClass();
		if (cls == byte[].class)
		{
			return Unpooled.wrappedBuffer((byte[]) data);
		}
		else if (cls == NettyBuf.class)
		{
			return ((NettyBuf) data).buf().retain();
		}

		return Unpooled.wrappedBuffer(((RefBuf) data).toArray());
	}

	protected final static ByteBuf buildBufs(Object[] datas)
	{
		ByteBuf buf;

		// A single element skips the composite, so a lone null becomes an empty buffer, while
		// nulls among several elements are skipped.
		if (datas.length == 1)
		{
			buf = buildBuf(datas[0]);
		}
		else
		{
			buf = Unpooled.compositeBuffer();
			// addComponent does not move the writer index, so readable bytes are summed and set
			// afterwards; for example, parts of 3 and 5 bytes give writerIndex 8.
			int total = 0;
			for (Object data : datas)
			{
				if (data != null)
				{
					ByteBuf tmp = buildBuf(data);
					((CompositeByteBuf) buf).addComponent(tmp);
					total += tmp.readableBytes();
				}
			}
			((CompositeByteBuf) buf).writerIndex(total);
		}

		return buf;
	}

}
