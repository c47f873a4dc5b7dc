/*
 * Runs one startup job chosen by kind. Kind 1 marks StartupQueue initialized, queues each pending
 * task as an idle handler on the current thread's looper, then empties the list. Kinds 2 and 3
 * start enabled services for MainApp.instance, but only kind 3 prints failures. Kind 4 posts a
 * BusEvent, and kind 0 does nothing.
 */
package app.callbacks;

import android.os.Looper;

import ads.StartupQueue;

import autostart.AutoStartScheduler;

import cn.lanvinia.proxyevery.MainApp;

import events.BusEvent;

import org.greenrobot.eventbus.EventBus;

public final class AppInitRunnable implements Runnable {
	public final int kind;
	public AppInitRunnable(int kind) {
		this.kind = kind;
	}
	/**
	 * The scheduler argument is not stored; this constructor only fixes kind to 2.
	 */
	public AppInitRunnable(AutoStartScheduler scheduler) {
		this.kind = 2;
	}
	@Override
	public final void run() {
		switch (kind) {
			case 0: {
				break;
			}
			case 1: {
				StartupQueue.initialized = true;
				for (Runnable task : StartupQueue.pendingList) {
					Looper.myQueue().addIdleHandler(new IdleListenerHandler(1, task));
				}
				// The list is cleared only after every task has been queued.
				StartupQueue.pendingList.clear();
				break;
			}
			case 2: {
				try {
					MainApp mainApp = MainApp.instance;
					AutoStartScheduler.startEnabledServices(mainApp);
				} catch (Exception e) {
				}
				break;
			}
			case 3: {
				try {
					AutoStartScheduler.startEnabledServices(MainApp.instance);
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			case 4: {
				EventBus.getDefault().post(new BusEvent());
				break;
			}
		}
	}
}
