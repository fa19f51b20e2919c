// Stand-in for the TestFlight SDK (com.testflightapp.lib.TestFlight): reports nothing to any
// service; checkpoints only go to the log.
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public final class TestFlight {

    private static final String LOG_TAG = "TestFlight";

    private TestFlight() {
    }

    public static void takeOff(Application application, String applicationToken) {
        Log.d(LOG_TAG, "takeOff");
    }

    public static void passCheckpoint(String checkpointName) {
        Log.d(LOG_TAG, "checkpoint " + checkpointName);
    }
}
