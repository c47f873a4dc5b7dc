/*
 * Keeps one tracked value and a listener set behind a single lock, while subclasses supply how the
 * value is read and how tracking starts and stops. setState records a changed value and queues the
 * listeners on the dispatcher's serial executor. removeListener stops tracking once the last
 * listener is gone.
 */
package constraint.trackers;

import android.content.Context;

import collections.CollectionUtils;
import concurrent.TaskQueue;
import executors.TaskDispatcher;
import listeners.TrackerListener;
import tasks.ActionRunnable;

import java.util.LinkedHashSet;
import java.util.List;

public abstract class BaseTracker {
    public Object currentValue;
    public final TaskDispatcher taskExecutor;
    public final Context appContext;
    public final Object lock;
    public final LinkedHashSet listeners;

    public BaseTracker(Context context, TaskDispatcher taskExecutor) {
        super();
        this.taskExecutor = taskExecutor;

        // Only the application context is kept, not the context passed in.
        Context appContext = context.getApplicationContext();
        this.appContext = appContext;

        lock = new Object();
        listeners = new LinkedHashSet();
    }

    public abstract Object readCurrentValue();

    public abstract void startTracking();

    public abstract void stopTracking();

    public final void removeListener(TrackerListener listener) {
        synchronized (lock) {
            // stopTracking runs only when this call really removed a listener and left the set
            // empty; removing an unknown listener does nothing.
            boolean modified = listeners.remove(listener);
            if (modified && listeners.isEmpty()) {
                stopTracking();
            }
        }
    }

    public final void setState(Object newState) {
        synchronized (lock) {
            Object oldState = currentValue;
            // A null old value always counts as a change, so the first call notifies even for a
            // null newState; an equal value is dropped silently.
            if (oldState == null || !oldState.equals(newState)) {
                currentValue = newState;
                List listenersList = CollectionUtils.toList(listeners);
                // Listeners are queued on the serial executor with this tracker, not run while the
                // lock is held.
                TaskDispatcher executor = taskExecutor;
                ((TaskQueue) executor.serialExecutor).execute(new ActionRunnable(4, listenersList, this));
            }
        }
    }

}
