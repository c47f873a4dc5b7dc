package codec;

import address.ParsedAddress;
import app.net.PeerAddress;
import io.netty.buffer.ByteBuf;

/**
 * The header of a SOCKS5 UDP request: RSV (2), FRAG (1), then the address; the payload stays
 * readable.
 */
public final class AddressParser {
    public static PeerAddress parse(ByteBuf buf) {
        buf.skipBytes(3);
        ParsedAddress parsed = ParsedAddress.parse(buf);
        if (parsed == null) {
            return null;
        }
        PeerAddress address = new PeerAddress();
        address.family = parsed.type;
        address.host = parsed.host;
        address.port = parsed.port;
        return address;
    }
}
