/*
 * Describes running processes that share this app's uid as ProcessDetails and picks out the
 * current process. getCurrentProcessDetails builds on getSameUidProcesses and creates its own
 * entry when the current pid is not listed. PROCESS_FILTER and CURRENT_PROCESS_FILTER are shared
 * RegexConstants built with 1 and 2.
 */
package app.sessions;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class SessionProcessUtils {
    public static final RegexConstants PROCESS_FILTER = new RegexConstants(1);
    public static final RegexConstants CURRENT_PROCESS_FILTER = new RegexConstants(2);

    /**
     * When there is no ActivityManager or the process list is null, g4.p_2.b stands in for the
     * list. Null entries are dropped, then entries with other uids, and each remaining entry is
     * flagged when its name equals the application's processName.
     */
    public static ArrayList getSameUidProcesses(Context context) {
        r4.h_2.e(context, "context");
        int uid = context.getApplicationInfo().uid;
        String applicationProcessName = context.getApplicationInfo().processName;
        Object systemService = context.getSystemService("activity");
        ActivityManager activityManager = null;
        if (systemService instanceof ActivityManager) {
            activityManager = (ActivityManager) systemService;
        }
        Iterable runningAppProcesses = activityManager != null ? activityManager.getRunningAppProcesses() : null;
        if (runningAppProcesses == null) {
            runningAppProcesses = g4.p_2.b;
        }
        ArrayList nonNullProcesses = new ArrayList();
        for (Object next : runningAppProcesses) {
            if (next != null) {
                nonNullProcesses.add(next);
            }
        }
        ArrayList sameUidProcesses = new ArrayList();
        for (Object processInfo : nonNullProcesses) {
            if (((ActivityManager.RunningAppProcessInfo) processInfo).uid == uid) {
                sameUidProcesses.add(processInfo);
            }
        }
        int capacity = g4.j_2.S(10, sameUidProcesses);
        ArrayList result = new ArrayList(capacity);
        Iterator<Object> iterator = sameUidProcesses.iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            ActivityManager.RunningAppProcessInfo runningAppProcessInfo = (ActivityManager.RunningAppProcessInfo) object;
            String name = runningAppProcessInfo.processName;
            r4.h_2.d(name, "processName");
            int pid = runningAppProcessInfo.pid;
            int importance = runningAppProcessInfo.importance;
            boolean isApplicationProcess = r4.h_2.a(runningAppProcessInfo.processName, applicationProcessName);
            result.add(new ProcessDetails(name, pid, importance, isApplicationProcess));
        }
        return result;
    }

    public static ProcessDetails getCurrentProcessDetails(Context context) {
        r4.h_2.e(context, "context");
        int currentPid = android.os.Process.myPid();
        Object next = null;
        Iterator<Object> iterator = getSameUidProcesses(context).iterator();
        while (iterator.hasNext()) {
            Object object = iterator.next();
            if (((ProcessDetails) object).pid == currentPid) {
                next = object;
                break;
            }
        }
        ProcessDetails processDetails = (ProcessDetails) next;
        // Builds an entry for a pid that is not listed, with importance 0 and not marked as the
        // application process.
        if (processDetails == null) {
            String processName;
            // Above 33 uses Process.myProcessName; from 28 to 33 uses Application.getProcessName;
            // below 28, or when that name is null, uses k2.b_2.f, then the empty string. For
            // example, on 30 with a null getProcessName the code reaches k2.b_2.f. The
            // short-circuit keeps getProcessName from running below 28.
            int sdkInt = Build.VERSION.SDK_INT;
            if (sdkInt > 33) {
                processName = android.os.Process.myProcessName();
                r4.h_2.d(processName, "myProcessName(...)");
            } else if (sdkInt < 28 || (processName = Application.getProcessName()) == null) {
                processName = k2.b_2.f();
                if (processName == null) {
                    processName = "";
                }
            }
            processDetails = new ProcessDetails(processName, currentPid, 0, false);
        }
        return processDetails;
    }
}
