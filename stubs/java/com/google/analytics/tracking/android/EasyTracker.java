// Stand-in for Google Analytics v3's EasyTracker: it sends nothing.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

import java.util.Map;

public class EasyTracker {

    private static final EasyTracker INSTANCE = new EasyTracker();

    public static EasyTracker getInstance(Context context) {
        return INSTANCE;
    }

    /**
     * This stub ignores the value, whereas the real tracker keeps it for later hits.
     */
    public void set(String key, String value) {
    }

    public void send(Map<String, String> params) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }
}
