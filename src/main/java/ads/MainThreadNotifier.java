package ads;

import adinit.InitListener;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.AppInitRunnable;

/**
 * Posts the initialisation routine to the main thread.
 */
public final class MainThreadNotifier implements InitListener {

	@Override
	public final void onInitComplete() {
		// Whatever thread reports completion, the follow-up task runs on the main looper.
		new Handler(Looper.getMainLooper()).post(new AppInitRunnable(1));
	}
}
