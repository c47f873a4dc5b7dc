/*
 * Builds the pipeline of the ShadowServer's UDP datagram channel. It adds optional encryption from
 * the configured method and password, the Shadowsocks protocol codec, byte counting on the
 * server's counter, and a proxy handler at the end. Inbound datagrams pass the handlers in the
 * order added, and outbound writes pass them in reverse.
 */
package app.proxy;

import com.github.brarovo.proxycore.encryption.CryptFactory;
import com.github.brarovo.proxycore.encryption.ICrypt;
import app.proxy3.OutboundWriter;
import app.net.TrafficCounterHandler;
import app.shadowsocks.ChannelAttrs;
import app.shadowsocks.ProxyHandler;
import app.shadowsocks.ShadowsocksCodec;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.socket.nio.NioDatagramChannel;

public final class UdpChannelInitializer extends ChannelInitializer {
    public final String method;
    public final String password;
    public final int port;
    public final boolean verbose;
    public final ShadowServer server;

    public UdpChannelInitializer(ShadowServer server, String method, String password, int port, boolean verbose) {
        this.server = server;
        this.method = method;
        this.password = password;
        this.port = port;
        this.verbose = verbose;
    }

    @Override
    public final void initChannel(Channel channel) {
        NioDatagramChannel nioDatagramChannel = (NioDatagramChannel) channel;
        ICrypt crypt = CryptFactory.get(this.method, this.password);
        // When CryptFactory returns null, no cipher is stored on the channel and no cipher codec
        // is added, so datagrams reach the protocol codec unencrypted.
        if (crypt != null) {
            crypt.isForUdp(true);
            nioDatagramChannel.attr(ChannelAttrs.CIPHER).set(crypt);
        }
        ChannelPipeline pipeline = nioDatagramChannel.pipeline().addLast("ssCheckerReceive", new app.proxy2.ProxyHandler(false, 4)).addLast("ssCheckerSend", new OutboundWriter(1));
        // The cipher codec is added before the protocol codec, so inbound bytes are decrypted
        // before the protocol codec sees them and outbound bytes are encrypted after it.
        if (crypt != null)
            pipeline.addLast("ssCipherCodec", new ShadowsocksCodec(1));
        ChannelPipeline udpPipeline = nioDatagramChannel.pipeline().addLast("ssProtocolCodec", new ShadowsocksCodec(2)).addLast(new TrafficCounterHandler(this.server.byteCounter));
        ProxyHandler proxyHandler = new ProxyHandler();
        proxyHandler.localDnsPort = this.port;
        // The port argument becomes the handler's localDnsPort, and verbose becomes udpEnabled.
        proxyHandler.udpEnabled = this.verbose;
        udpPipeline.addLast("ssUdpProxy", proxyHandler);
    }
}
