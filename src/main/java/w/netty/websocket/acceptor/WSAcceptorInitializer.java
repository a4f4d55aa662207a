/*
 * Installs a fresh WSAcceptorInitHandler at the end of each accepted channel's pipeline, using the
 * inherited handler.
 */
package w.netty.websocket.acceptor;

import io.netty.channel.ChannelPipeline;

import w.netty.acceptor.NettyHttpChannelInitializer;

public class WSAcceptorInitializer extends NettyHttpChannelInitializer {

	@Override
    protected void initChannel0(ChannelPipeline pipeline){
		pipeline.addLast(new WSAcceptorInitHandler(this.handler));
    }

}
