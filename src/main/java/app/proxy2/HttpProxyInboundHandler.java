package app.proxy2;

import app.delegate.DelegateAdapter;
import app.proxy.AuthConfig;
import app.proxy.ChannelKeys;
import app.proxy3.HeaderEndDetector;
import app.proxy3.OutboundWriter;
import app.proxy3.PendingRequest;
import app.proxy3.SocksProxyHandler;
import netutil.ChannelCloser;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.URL;

/**
 * Reads the first request header of an HTTP proxy connection, checks Proxy-Authorization when
 * the channel's auth config is enabled, and hands a PendingRequest to the connect handler:
 * ProxyHandler(0) through the tunnel, SocksProxyHandler(0) otherwise. CONNECT becomes "TUNNEL";
 * other methods become "WEB", their request line rewritten to the origin form. The request's uri
 * carries the request line's protocol token, which the CONNECT reply repeats.
 */
public final class HttpProxyInboundHandler extends SimpleChannelInboundHandler<ByteBuf> {
    public final HeaderEndDetector detector = new HeaderEndDetector(1);

    public HttpProxyInboundHandler(int mode) {
        this.detector.lineBuffer = new StringBuilder();
    }

    @Override
    public final void channelRead0(ChannelHandlerContext context, ByteBuf buf) throws Exception {
        int index = buf.forEachByte(this.detector);
        // -1: the header goes on in the next read.
        if (index == -1) {
            return;
        }
        buf.readerIndex(index + 1);
        StringBuilder header = this.detector.lineBuffer;
        int lineEnd = header.indexOf("\r\n");
        String[] line = header.substring(0, lineEnd).split(" ");
        AuthConfig auth = context.channel().attr(ChannelKeys.AUTH_CONFIG).get();
        if (auth != null && auth.enabled && !hasHeader(header, "Proxy-Authorization", auth.authHeader)) {
            context.writeAndFlush(Unpooled.wrappedBuffer("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic realm=\"proxy\"\r\nContent-Length: 0\r\n\r\n".getBytes())).addListener(ChannelFutureListener.CLOSE);
            return;
        }
        PendingRequest request;
        if ("CONNECT".equals(line[0])) {
            int colon = line[1].lastIndexOf(':');
            String host = line[1].substring(0, colon).replace("[", "").replace("]", "");
            request = new PendingRequest(host, Integer.parseInt(line[1].substring(colon + 1)), "TUNNEL", line[2], null, header);
        } else {
            URL url = new URL(line[1]);
            String path = url.getFile().isEmpty() ? "/" : url.getFile();
            header.replace(0, lineEnd, line[0] + " " + path + " " + line[2]);
            request = new PendingRequest(url.getHost(), url.getPort() == -1 ? 80 : url.getPort(), "WEB", line[2], buf.retain(), header);
            // Later requests on this connection go to the same server (TrafficRelayHandler mode 1).
            context.pipeline().addAfter("FLOW", "WATCH", new OutboundWriter(0));
        }
        context.pipeline().addLast(DelegateAdapter.getInstance().hasValue() ? new ProxyHandler(0) : new SocksProxyHandler(0));
        context.pipeline().remove(this);
        context.fireChannelRead(request);
    }

    static boolean hasHeader(StringBuilder header, String name, String value) {
        for (String line : header.toString().split("\r\n")) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase(name) && line.substring(colon + 1).trim().equals(value)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public final void exceptionCaught(ChannelHandlerContext context, Throwable cause) {
        ChannelCloser.close(context.channel());
    }
}
