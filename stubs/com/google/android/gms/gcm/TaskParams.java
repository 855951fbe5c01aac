// Stand-in for Google Play services' task scheduler (not served here): what a task run is given.
package com.google.android.gms.gcm;

/**
 * TaskParams carries only the tag here, without the extras that Play services also passes.
 */
public class TaskParams {

    private final String mTag;

    public TaskParams(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }
}
