/*
 * Shared channel attribute keys under which handlers store per-connection state. REMOTE_DES holds
 * the destination that AddressDecoder parses.
 */
package app.shadowsocks;

import io.netty.util.AttributeKey;

public abstract class ChannelAttrs
{
    public static final AttributeKey
            CIPHER
            = AttributeKey.valueOf
            ("sscipher");

    public static final AttributeKey
            CLIENT
            = AttributeKey.valueOf
            ("ssclient");

    public final static AttributeKey
            REMOTE_DES
            = AttributeKey.valueOf
            ("ssremotedes");
}
