package address;

import io.netty.buffer.ByteBuf;
import io.netty.util.NetUtil;

/**
 * The address at the front of a Shadowsocks request: type (1 IPv4, 3 domain, 4 IPv6), address,
 * port (2 bytes, big-endian).
 */
public final class ParsedAddress {
    public int type;
    public String host;
    public int port;

    /**
     * Reads the address and leaves the buffer after it; null for an unknown type or too few bytes.
     */
    public static ParsedAddress parse(ByteBuf buf) {
        ParsedAddress address = new ParsedAddress();
        address.type = buf.readUnsignedByte();
        int length = address.type == 1 ? 4 : address.type == 4 ? 16 : address.type == 3 && buf.isReadable() ? buf.readUnsignedByte() : -1;
        if (length < 0 || buf.readableBytes() < length + 2) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        address.host = address.type == 3 ? new String(bytes) : NetUtil.bytesToIpAddress(bytes);
        address.port = buf.readUnsignedShort();
        return address;
    }
}
