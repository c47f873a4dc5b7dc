/*
 * Holds the log tag used by broadcast-driven constraint trackers.
 */
package constraint.trackers;

import logging.WorkLogger;

public abstract class BroadcastReceiverTag {
    public static final String TAG = WorkLogger.tagWithPrefix("BrdcstRcvrCnstrntTrckr");
}
