// Library members that R8 merged into AdsTask (datatransport's DefaultScheduler lambda, action 1;
// Crashlytics' user-metadata write, any other action): reached by nothing, kept out of the build.
package ads;

import android.util.Log;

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

public final class AdsTaskLibraryPart implements Runnable {
	public final int action;
	public final Object target;
	public final Object arg1;
	public final Object arg2;
	public final Object arg3;

	public AdsTaskLibraryPart(Object target, Object arg1, Object arg2, Object arg3, int action) {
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
