package ads;

import android.content.Context;

import app.runner.TaskRunnable;

import java.util.ArrayList;

/**
 * Task queue to run after mobile ads initialization.
 */
public abstract class StartupQueue {

	/**
	 * List of runnables to be executed when initialization completes
	 */
	public static final ArrayList<Runnable> pendingList = new ArrayList<>();

	/**
	 * Ensure that initialization would only be started once
	 */
	public static volatile boolean initializing = false;

	/**
	 * The initialization is done.
	 */
	public static volatile boolean initialized = false;

	/**
	 * Invokes {@code runnable} after initialization of the mobile ads is complete. If the
	 * initialization is already complete, the given runnable is executed immediately.
	 *
	 * @param context To start the initialization with
	 * @param runnable The task to execute.
	 */
	public static void runWhenReady(Context context, Runnable runnable) {
		// Once initialized, the runnable runs on the caller's thread. Its exceptions are printed,
		// not thrown.
		if (initialized) {
			try {
				runnable.run();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			pendingList.add(runnable);
			// Only the first call before initialization starts the init thread; later calls just
			// queue.
			if (!initializing) {
				initializing = true;
				new Thread(new TaskRunnable(3, context)).start();
			}
		}
	}
}
