/*
 * Process-wide map from each client address to the datagram channel that relays that client's UDP
 * traffic.
 */
package app.shadowsocks;

import java.util.concurrent.ConcurrentHashMap;

public abstract class UdpChannelMap {
    public final static ConcurrentHashMap
            CHANNELS
            = new ConcurrentHashMap
            ();
}
