package server;

import android.os.Handler;
import android.os.Looper;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.nio.NioEventLoopGroup;

import netutil.ChannelCloser;
import stats.ByteCounter;
import tasks.PendingTask;

/**
 * Base of the app's servers, one instance each. start binds and sets running; stop closes the
 * listening channel, whose close listener marks the server stopped on handler.
 */
public abstract class BaseServer {
    public volatile boolean running;
    // DnsServer: set while it serves the Shadowsocks DNS queries (send).
    public volatile boolean enabled;
    public volatile boolean subscribed;
    public ProxyConfig config;
    public NioEventLoopGroup group;
    public ServerBootstrap bootstrap;
    public Channel serverChannel;
    public ByteCounter byteCounter;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public PendingTask pendingTask;

    public abstract String getName();

    public void start(ProxyConfig config) {
        this.config = config;
    }

    public void stop() {
        if (this.pendingTask != null) {
            this.handler.removeCallbacks(this.pendingTask);
        }
        this.enabled = false;
        ChannelCloser.close(this.serverChannel);
        if (this.group != null) {
            this.group.shutdownGracefully();
            this.group = null;
        }
    }

    /**
     * Restarts with new settings: the listener closes now and the new one binds a second later,
     * after the close has been handled.
     */
    public void startInternal(ProxyConfig config) {
        stop();
        this.pendingTask = new PendingTask(this, config);
        this.handler.postDelayed(this.pendingTask, 1000L);
    }

    public void send(ProxyConfig config) {
        start(config);
        this.enabled = true;
    }
}
