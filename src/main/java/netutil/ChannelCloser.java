package netutil;

import io.netty.channel.Channel;

public final class ChannelCloser {
    /**
     * Closes the channel; null is allowed and ignored.
     */
    public static void close(Channel channel) {
        if (channel != null) {
            channel.close();
        }
    }
}
