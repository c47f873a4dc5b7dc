/*
 * Holds the log tag used by the battery charging tracker.
 */
package constraint.trackers;

import logging.WorkLogger;

public abstract class BatteryChargingTag {
    public static final String TAG = WorkLogger.tagWithPrefix("BatteryChrgTracker");
}
