/*
 * Holds the log tag used by the storage-not-low tracker.
 */
package constraint.trackers;

import logging.WorkLogger;

public abstract class StorageNotLowTag {
    public static final String TAG = WorkLogger.tagWithPrefix("StorageNotLowTracker");
}
