package ads;

import android.os.Handler;
import android.os.Looper;

import app.callbacks.AppInitRunnable;

import com.google.android.gms.ads.InitListener;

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
