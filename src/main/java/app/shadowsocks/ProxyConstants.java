/*
 * Defines NONE as 0. The static block also constructs one unknown SOCKS request and one unknown
 * SOCKS response when the class loads.
 */
package app.shadowsocks;

import io.netty.handler.codec.socks.UnknownSocksRequest;
import io.netty.handler.codec.socks.UnknownSocksResponse;

public abstract class
ProxyConstants {
    public static final
    int
            NONE;

    static {
        NONE = 0;
        new UnknownSocksRequest();
        new UnknownSocksResponse();
    }
}
