package ads;

import adclient.ClientRegistry;

import adsdk.BannerSize;
import adsdk.BannerView;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;

import cn.lanvinia.proxyevery.MainActivity;

import com.google.android.gms.internal.ads.Nw;

import crashmeta.MetadataFileStore;
import crashmeta.MetadataJson;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicMarkableReference;
import java.util.logging.Logger;

import org.json.JSONObject;

import userdata.UserMetadataHolder;

/**
 * Dispatches on action: 0 adds a banner to an activity, 1 schedules a transport event, and any
 * other value writes session user metadata. The types of target and arg1 to arg3 depend on action.
 */
public final class AdsTask implements Runnable {
	public final int action;
	public final Object target;
	public final Object arg1;
	public final Object arg2;
	public final Object arg3;

	public AdsTask(Object target, Object arg1, Object arg2, Object arg3, int action) {
		this.action = action;
		this.target = target;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.arg3 = arg3;
	}

	@Override
	public final void run() {
		final int action = this.action;
		final Object target = this.target;
		final Object arg1 = this.arg1;
		final Object arg2 = this.arg2;
		final Object arg3 = this.arg3;
		switch (action) {
			case 0: {
				// Create a new ad view.
				MainActivity mainActivity = (MainActivity) target;
				Context context = mainActivity;
					// Check to see if the Activity has been destroyed.
					if (!mainActivity.isDestroyed() && !mainActivity.isFinishing()) {
						final BannerView mAdView = new BannerView(context);
						mAdView.setAdUnitId((String) arg1);

						Display display = mainActivity.getWindowManager().getDefaultDisplay();
						DisplayMetrics outMetrics = new DisplayMetrics();
						display.getMetrics(outMetrics);
						float widthPixels = outMetrics.widthPixels;
						float density = outMetrics.density;
						// Ad width is in dp. Example: 1080 px at density 3.0 gives 360.
						int adWidth = (int) (widthPixels / density);
						BannerSize size = BannerSize.DEFAULT;
						Nw samplingRate = ClientRegistry.shared;
						Context applicationContext;
						// Screen height is measured through the application context when one is
						// available.
						applicationContext = context.getApplicationContext();
						if (applicationContext != null) {
							context = applicationContext;
						}
						Resources resources = context.getResources();
						int screenHeightDp = -1;
						if (resources != null) {
							DisplayMetrics displayMetrics = resources.getDisplayMetrics();
							if (displayMetrics != null && resources.getConfiguration() != null) {
								screenHeightDp = Math.round((displayMetrics.heightPixels / displayMetrics.density));
							}
						}
						// -1 means the height could not be measured, so the INVALID size is used.
						if (screenHeightDp == -1) {
							size = BannerSize.INVALID;
						} else {
							// The height is capped at 90 and at 15% of the screen height, and
							// never goes below 50. Example: 360 dp wide and 800 dp tall gives
							// round(360/320*50) = 56, min(56, 90) = 56, so the size is 360x56.
							int min = Math.min(90, Math.round(screenHeightDp * 0.15f));
							// The height follows banner proportions by width tier. Above 655 it
							// uses 728x90 scaling, 633 to 655 gives 81, 527 to 632 uses 468x60
							// scaling, 433 to 526 gives 68, and narrower widths use 320x50
							// scaling.
							int scaledHeight = adWidth > 655
									? Math.round(adWidth / 728.0f * 90.0f)
									: adWidth > 632
									? 81
									: adWidth > 526
									? Math.round(adWidth / 468.0f * 60.0f)
									: adWidth > 432 ? 68 : Math.round(adWidth / 320.0f * 50.0f);
							size = new BannerSize(adWidth, Math.max(Math.min(scaledHeight, min), 50));
						}

						size.adaptive = true;
						mAdView.setAdSize(size);

						mAdView.setAdListener((adsdk.BannerListener) arg2);
						// Add the AdView to the view hierarchy.
						((ViewGroup) arg3).addView(mAdView);

						// Show the AdView.
						mAdView.setVisibility(View.VISIBLE);

						// Start loading the ad.
						adsdk.RequestBuilder builder = new adsdk.RequestBuilder(0);
						adsdk.AdRequestData request = new adsdk.AdRequestData(builder);
						// Load errors are printed and do not propagate out of run.
						try {
							mAdView.load(request);
						} catch (Throwable e) {
							e.printStackTrace();
						}
					}

					break;
			}

			case 1: {
				transportscheduling.EventScheduler scheduler = (transportscheduling.EventScheduler) target;
				transportcore.TransportTarget transportTarget = (transportcore.TransportTarget) arg1;
				String backend = transportTarget.backendName;
				transportapi.ScheduleCallback parameterizedTransportBackend = (transportapi.ScheduleCallback) arg2;
				transportcore.TransportEvent parameterizedMessage = (transportcore.TransportEvent) arg3;
				Logger logger = transportscheduling.EventScheduler.LOGGER;
				// Every path calls onScheduled exactly once. It receives an exception for an
				// unregistered backend or any failure, and null after the event is handed to the
				// store.
				try {
					transportbackend.Backend transportBackend = scheduler.backends.get(backend);
					if (transportBackend == null) {
						String msg = "Transport backend '" + backend + "' is not registered";
						logger.warning(msg);
						parameterizedTransportBackend.onScheduled(new IllegalArgumentException(msg));
					} else {
						// The backend decorates the event before it is stored inside the guard's
						// critical section.
						final transportcore.TransportEvent prepareMessage =
								((transportimpl.DecoratingBackend) transportBackend).decorate(parameterizedMessage);
						((transportstore.EventStore) scheduler.guard)
								.runCriticalSection(new tasks.MultiTask(scheduler, transportTarget, prepareMessage, 4));
						parameterizedTransportBackend.onScheduled(null);
					}
				} catch (Exception e) {
					logger.warning("Error scheduling event " + e.getMessage());
					parameterizedTransportBackend.onScheduled(e);
				}

				break;
			}

			default: {
				UserMetadataHolder crashlyticsController = (UserMetadataHolder) target;
				String storedUserId = (String) ((AtomicMarkableReference) crashlyticsController.userId)
						.getReference();
				String sessionId = (String) arg1;
				MetadataFileStore reportManager = (MetadataFileStore) crashlyticsController.store;
				// The user id is written only when one is set. Serialization and write errors are
				// logged, the file is always closed, and keys and rollouts are still written.
				if (storedUserId != null) {
					String userId =
							(String) ((AtomicMarkableReference) crashlyticsController.userId).getReference();
					File file = reportManager.files.getSessionFile(sessionId, "user-data");
					Writer bufferedWriter = null;
					try {
						try {
							JSONObject metadata = new MetadataJson();
							metadata.put("userId", userId);
							String json = metadata.toString();
							bufferedWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),
									MetadataFileStore.CHARSET));
							bufferedWriter.write(json);
							bufferedWriter.flush();
						} catch (Exception e) {
							Log.w("FirebaseCrashlytics", "Error serializing user metadata.", e);
						}
						crashutil.IoUtils.closeQuietly(bufferedWriter, "Failed to close user metadata file.");
					} catch (Throwable error) {
						crashutil.IoUtils.closeQuietly(bufferedWriter, "Failed to close user metadata file.");
						throw error;
					}
				}
				// Empty custom key maps and rollout lists are skipped.
				Map customKeys = (Map) arg2;
				if (!customKeys.isEmpty()) {
					reportManager.writeKeys(sessionId, customKeys, false);
				}
				List list = (List) arg3;
				if (!list.isEmpty()) {
					reportManager.writeRollouts(sessionId, list);
				}
			}
		}
	}
}
