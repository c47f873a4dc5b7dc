package logging;

import app.ui.AppBridge;

import io.netty.util.internal.logging.InternalLogger;
import io.netty.util.internal.logging.InternalLoggerFactory;

/**
 * netty's logger factory for the core process: every logger is AppBridge's silent "APSLogger".
 */
public final class LoggerFactoryAdapter extends InternalLoggerFactory {
    @Override
    protected InternalLogger newInstance(String name) {
        return new AppBridge(0);
    }
}
