/*
 * Holds the log tag used by the general constraint tracker.
 */
package constraint.trackers;

import logging.WorkLogger;

public abstract class ConstraintTrackerTag {
    public static final String TAG = WorkLogger.tagWithPrefix("ConstraintTracker");
}
