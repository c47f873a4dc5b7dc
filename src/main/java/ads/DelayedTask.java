package ads;

import android.app.Activity;
import android.widget.Toast;

import app.proxy.status.ProxyStatus;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainActivity;
import cn.lanvinia.proxyevery.MainApp;
import cn.lanvinia.proxyevery.R;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Runs one of two fixed tasks selected by taskId; any other id does nothing.
 */
public final class DelayedTask implements Runnable {
	/**
	 * Index of the task to run
	 */
	public final int taskId;

	/**
	 * Creates the task with the given index.
	 *
	 * @param idx The index of the task to run
	 */
	public DelayedTask(int idx) {
		taskId = idx;
	}

	@Override
	public final void run() {
		switch (taskId) {
			case 0:
				FirebaseAnalytics.getInstance(MainApp.instance).logEvent("event_show_reward_finish", null);
				Toast.makeText(
						MainApp.instance,
						R.string.subscribe_update_failure,
						Toast.LENGTH_LONG).show();
				break;
			case 1:
				AutoStartScheduler.startEnabledServices(MainApp.instance);
				if (MainApp.instance.adEnabled) {
					Activity activity = MainApp.instance.previousActivity;
					// Status updates run only when ads are enabled and the last activity is a
					// MainActivity. Each call marks one "sub_" entry true.
					if (activity != null && activity instanceof MainActivity) {
						ProxyStatus.updateStatus("sub_", new String[]{"ht", String.valueOf(true)});
						ProxyStatus.updateStatus("sub_", new String[]{"s5", String.valueOf(true)});
						ProxyStatus.updateStatus("sub_", new String[]{"ss", String.valueOf(true)});
						ProxyStatus.updateStatus("sub_", new String[]{"tc", String.valueOf(true)});
					}
				}
				break;
		}
	}
}
