/*
 * Runnable that replaces the JVM default uncaught-exception handler with one of the app's two
 * handlers. It first stores the old default in that handler's previousHandler, so crashes the
 * handler does not consume can still reach the earlier handler.
 */
package app.callbacks;

import cn.lanvinia.proxyevery.MainApp;

/**
 * Installs a crash handler as the JVM-wide default. Kind 0 installs coreCrashHandler; any other kind
 * installs mainCrashHandler.
 */
public final class CrashHandlerInstaller implements Runnable {
    public final int kind;
    public final MainApp app;

    public CrashHandlerInstaller(MainApp app, int kind) {
        this.kind = kind;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainApp mainApp = app;
                // This read must come before the set on the next line; if the order were reversed,
                // the handler would become its own previous handler.
                mainApp.coreCrashHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(mainApp.coreCrashHandler);
                break;
            }
            default: {
                MainApp mainApp = app;
                mainApp.mainCrashHandler.previousHandler = Thread.getDefaultUncaughtExceptionHandler();
                Thread.setDefaultUncaughtExceptionHandler(mainApp.mainCrashHandler);
                break;
            }
        }
    }
}
