package com.alvovan.lib.server.common;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * Holds the one Volley queue every server call goes through. Answers are delivered on the UI
 * thread.
 */
public class RequestsQueueManager {

    private static RequestQueue sRequestQueue;

    public static void init(Context context) {
        // A second init (a new Application) stops the threads of the old queue.
        if (sRequestQueue != null) {
            sRequestQueue.stop();
        }
        sRequestQueue = Volley.newRequestQueue(context);
    }

    public static <T> void addToRequestQueue(Request<T> request) {
        sRequestQueue.add(request);
    }
}
