/*
 * Builds the pipeline for each accepted Shadowsocks client connection, using one server's byte
 * counter and a single method and password for every connection. Each channel is stamped and
 * registered before any handler is added.
 */
package app.proxy;

import app.delegate.DelegateAdapter;
import app.net.TrafficCounterHandler;
import app.proxy2.TrafficRelayHandler;
import app.shadowsocks.AddressDecoder;
import app.shadowsocks.ChannelAttrs;
import app.shadowsocks.ShadowsocksCodec;
import com.github.brarovo.proxycore.encryption.CryptFactory;
import com.github.brarovo.proxycore.encryption.ICrypt;
import relay.socks.ForwardingHandler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

/**
 * Shadowsocks TCP connection: counter, the connection's own cipher (none for "none"), the address
 * header, then the connect to that address, through the tunnel when there is one.
 */
public final class TcpChannelInitializer extends ChannelInitializer {
    public final ShadowServer server;
    public final String method;
    public final String password;

    public TcpChannelInitializer(ShadowServer server, String method, String password) {
        this.server = server;
        this.method = method;
        this.password = password;
    }

    @Override
    public final void initChannel(Channel ch) {
        // SESSION must be set before register, which reads its type; "shadow" is the type that
        // record("shadow") closes.
        ch.attr(ChannelKeys.SESSION).set(new ChannelSession(System.currentTimeMillis(), "shadow"));
        ProxyStateStore.getInstance().register(ch);
        ChannelPipeline pipeline = ch.pipeline().addLast("FLOW", new TrafficCounterHandler(this.server.byteCounter));
        ICrypt crypt = CryptFactory.get(this.method, this.password);
        // A null from CryptFactory sets no cipher attribute and adds no codec, so the bytes reach
        // AddressDecoder as they arrive.
        if (crypt != null) {
            ch.attr(ChannelAttrs.CIPHER).set(crypt);
            pipeline.addLast(new ShadowsocksCodec(0));
        }
        pipeline.addLast(new AddressDecoder());
        // hasValue is checked for each connection, so the connector follows the adapter's state at
        // the time the connection is accepted.
        pipeline.addLast(DelegateAdapter.getInstance().hasValue() ? new TrafficRelayHandler(0) : new ForwardingHandler(1));
    }
}
