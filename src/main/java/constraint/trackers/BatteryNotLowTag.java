/*
 * Holds the log tag used by the battery-not-low tracker.
 */
package constraint.trackers;

import logging.WorkLogger;

public abstract class BatteryNotLowTag {
    public static final String TAG = WorkLogger.tagWithPrefix("BatteryNotLowTracker");
}
