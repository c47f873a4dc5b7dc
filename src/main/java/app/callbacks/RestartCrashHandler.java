/*
 * Crash handler whose out-of-memory hook reports a crash_restart_main status when the app's
 * adEnabled flag is set, then kills its own process either way.
 */
package app.callbacks;

import android.os.Process;

import cn.lanvinia.proxyevery.MainApp;

import app.proxy.status.ProxyStatus;

public final class RestartCrashHandler extends BaseCrashHandler {
    public final MainApp app;

    public RestartCrashHandler(MainApp app) {
        this.app = app;
    }

    @Override
    public final void onFatalCrash() {
        if (app.adEnabled) {
            ProxyStatus.updateStatus("crash_restart_main", new String[]{"aa"});
        }
        Process.killProcess(Process.myPid());
    }
}
