package app.callbacks;

import android.content.ContentValues;
import android.os.Process;

import app.proxy.service.ActionProvider;

import cn.lanvinia.proxyevery.MainApp;

/**
 * The core process's crash handler: after an out-of-memory crash it asks the main process to
 * restart the servers ("crash_restart_core"), then ends the process.
 */
public final class NetworkMonitor extends BaseCrashHandler {
    @Override
    public final void onFatalCrash() {
        try {
            MainApp.instance.getContentResolver().update(ActionProvider.actionUri, new ContentValues(), "crash_restart_core", null);
        } catch (Exception e) {
        }
        Process.killProcess(Process.myPid());
    }
}
