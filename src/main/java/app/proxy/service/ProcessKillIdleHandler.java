/*
 * Kills the current process when its thread's message queue next goes idle.
 */
package app.proxy.service;

import android.os.MessageQueue;
import android.os.Process;

public final class ProcessKillIdleHandler implements MessageQueue.IdleHandler {
    @Override
    public boolean queueIdle() {
        Process.killProcess(Process.myPid());
        return false;
    }
}
