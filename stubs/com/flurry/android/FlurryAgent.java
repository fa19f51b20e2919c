// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): keeps no session with any
// service; events only go to the log when logging is enabled.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

    private static final String LOG_TAG = "FlurryAgent";

    private static boolean logEnabled = false;

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        log("session started");
    }

    public static void onEndSession(Context context) {
        log("session ended");
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void onEvent(String eventId) {
        log("event " + eventId);
    }

    public static void logEvent(String eventId) {
        log("event " + eventId);
    }

    public static void onPageView() {
        log("page view");
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.d(LOG_TAG, message);
        }
    }
}
