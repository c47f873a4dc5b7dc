/*
 * Gives a new channel a single idle-timeout handler named "timeout", built with this initializer
 * and seconds as the unit.
 */
package app.shadowsocks;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import app.proxy.IdleHandler;
import relay.socks.ForwardingHandler;

import java.util.concurrent.TimeUnit;

public final class TimeoutInitializer extends ChannelInitializer {
    /**
     * Stored on the initializer, though initChannel itself does not read it.
     */
    public final ForwardingHandler owner;

    public TimeoutInitializer(ForwardingHandler owner) {
        this.owner = owner;
    }

    @Override
    public final void initChannel(final Channel ch) {
        ChannelPipeline pipeline = ch.pipeline();
        pipeline.addLast("timeout", new IdleHandler(this, TimeUnit.SECONDS));
    }
}
