/*
 * Stores a mutable host and port with a family code. It renders as host:port and converts to an
 * InetSocketAddress, which is built on first use and cached. It also encodes to bytes by family: 1
 * packs dotted IPv4 text into four bytes, 3 emits the host as a length-prefixed byte string, and
 * any other family gives null.
 */
package app.net;

import core.AppHelper;

import java.net.InetSocketAddress;

public final class PeerAddress {
    public int family;
    public String host;
    public int port;
    public InetSocketAddress resolvedAddress;

    @Override
    public final String toString() {
        return host + ":" + port;
    }

    public final InetSocketAddress getSocketAddress() {
        // The cache is never cleared, so host or port changes after the first call are not
        // reflected.
        if (resolvedAddress == null) {
            // This constructor tries to resolve a hostname at creation time.
            resolvedAddress = new InetSocketAddress(host, port);
        }
        return resolvedAddress;
    }

    public final byte[] getAddressBytes() {
        byte[] result = null;
        switch (family) {
            case 1:
                String[] parts = host.split("\\.");
                int b1 = Integer.parseInt(parts[0]);
                int b2 = Integer.parseInt(parts[1]);
                int b3 = Integer.parseInt(parts[2]);
                int b4 = Integer.parseInt(parts[3]);
                int packed = (b1 << 24) | (b2 << 16) | (b3 << 8) | b4;
                result = AppHelper.intToBytes(packed);
                break;

            case 3:
                // Length-prefixed domain name
                byte[] domainBytes = host.getBytes();
                result = new byte[domainBytes.length + 1];
                // The cast keeps only the low 8 bits, so a 300-byte name writes a length byte of
                // 44.
                result[0] = (byte) domainBytes.length;
                System.arraycopy(domainBytes, 0, result, 1, domainBytes.length);
                break;
        }
        // Null for any family other than 1 or 3.
        return result;
    }
}
