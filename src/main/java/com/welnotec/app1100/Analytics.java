package com.welnotec.app1100;

import android.content.Context;
import android.util.Log;

/**
 * The analytics service is not rebuilt here: each event and view is logged.
 */
public class Analytics {

    private static final String TAG = Analytics.class.getSimpleName();

    public static void Start(Context context) {
        Log.d(TAG, "start " + context);
    }

    public static void trackEvent(String category, String action, String label) {
        Log.i(TAG, "event " + category + "/" + action + ": " + label);
    }

    public static void trackView(String name) {
        Log.i(TAG, "view " + name);
    }
}
