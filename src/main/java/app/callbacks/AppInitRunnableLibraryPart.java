// Library member that R8 merged into AppInitRunnable (a read of datatransport's
// AlarmManagerSchedulerBroadcastReceiver, the default kind): reached by nothing, kept out of the build.
package app.callbacks;

import com.google.android.datatransport.runtime.scheduling.jobscheduling.AlarmManagerSchedulerBroadcastReceiver;

public final class AppInitRunnableLibraryPart implements Runnable {
	public final int kind;

	public AppInitRunnableLibraryPart(int kind) {
		this.kind = kind;
	}

	@Override
	public final void run() {
		switch (kind) {
			default: {
				int a = AlarmManagerSchedulerBroadcastReceiver.a;
				break;
			}
		}
	}
}
