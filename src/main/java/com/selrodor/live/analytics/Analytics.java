package com.selrodor.live.analytics;

import android.content.Context;
import android.util.Log;

import com.selrodor.live.analytics.event.AnalyticsEvent;

/**
 * Stand-in for the analytics service, which is not part of this project: events go to the log.
 */
public class Analytics {
    private static final String TAG = "Analytics";

    public static void track(Context context, AnalyticsEvent event) {
        Log.i(TAG, event.getName() + " " + event.getParams());
    }
}
