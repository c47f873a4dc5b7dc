/*
 * Carries one UDP payload with its source and destination addresses between pipeline handlers.
 */
package app.shadowsocks;

import io.netty.buffer.ByteBuf;

import java.net.InetSocketAddress;

public final class ProxyPacket {
    public InetSocketAddress from;
    public InetSocketAddress to;
    public ByteBuf data;

    public ProxyPacket(ByteBuf data) {
        this.data = data;
    }
}
