/*
 * Holds one logging tag, built once at class load through WorkLogger.tagWithPrefix.
 */
package app.runner;

import work.WorkLogger;

public abstract class ConstraintTrackingTags {

    public static final String tag;

    static {
        String tagWithPrefix = WorkLogger.tagWithPrefix("ConstraintTrkngWrkr");
        tag = tagWithPrefix;
    }
}
