/*
 * Base for trackers driven by system broadcasts. It builds one receiver bound to itself and
 * registers it on the application context with the subclass's intent filter when tracking starts.
 * It unregisters that same instance when tracking stops.
 */
package constraint.trackers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import executors.TaskDispatcher;
import logging.WorkLogger;

public abstract class BroadcastReceiverTracker extends BaseTracker {

    public final ConstraintReceiver receiver;

    public BroadcastReceiverTracker(Context context, TaskDispatcher taskExecutor) {
        super(context, taskExecutor);
        receiver = new ConstraintReceiver(0, this);
    }

    @Override
    public final void startTracking() {
        String simpleName = getClass().getSimpleName();
        WorkLogger logger = WorkLogger.get();
        String tag = BroadcastReceiverTag.TAG;
        logger.debug(tag, simpleName + ": registering receiver");

        // The filter is fetched each time tracking starts, so what the subclass returns at that
        // moment decides which broadcasts arrive.
        IntentFilter intentFilter = getIntentFilter();
        Context context = appContext;
        context.registerReceiver(receiver, intentFilter);
    }

    @Override
    public final void stopTracking() {
        WorkLogger logger = WorkLogger.get();
        String simpleName = getClass().getSimpleName();
        String tag = BroadcastReceiverTag.TAG;
        logger.debug(tag, simpleName + ": unregistering receiver");

        Context context = appContext;
        ConstraintReceiver constraintReceiver = receiver;
        // This is the same receiver object registered in startTracking; Android rejects
        // unregistering a receiver that is not registered.
        context.unregisterReceiver(constraintReceiver);
    }

    public abstract IntentFilter getIntentFilter();

    public abstract void onIntentReceived(Intent intent);

}
