/*
 * post fills the common body fields, wraps the body in a Volley POST request that parses the
 * answer into responseType, and adds it to the shared queue. The Volley success callback then
 * splits answers by isSuccess, and a Volley error goes to onRequestGetsVolleyError. LoginManager
 * must be initialised before the first post, since every post reads the token from it.
 */
package com.alvovan.lib.managers;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.AlvovanGsonObjectPostRequest;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * Sends the JSON calls of the community and store API. Every request gets the application's
 * bundle id and version and the token of the logged in user. A "success" answer goes to
 * onRequestSucceed with the parsed response, a "failed" one to onRequestFailed with its message.
 */
public class RequestsManager {

    private static final String LOG_TAG = RequestsManager.class.getSimpleName();

    private static RequestsManager sInstance;

    public static void init(Context context) {
        sInstance = new RequestsManager();
    }

    public static RequestsManager getInstance() {
        return sInstance;
    }

    public <R extends BaseRequest, T extends BaseResponse> void post(final String url, R body, Class<T> responseType,
                                                                      final RequestListener listener) {
        body.bundleId = ConnectionManager.BUNDLE_ID;
        body.version = ConnectionManager.VERSION;
        // Read on each call, so a request sent while logged out carries the null token that
        // getToken returns.
        body.token = LoginManager.getInstance().getToken();
        Log.d(LOG_TAG, "POST " + url);
        AlvovanGsonObjectPostRequest<R, T> request = new AlvovanGsonObjectPostRequest<R, T>(url, body, responseType,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        if (response.isSuccess()) {
                            listener.onRequestSucceed(response);
                        } else {
                            Log.e(LOG_TAG, url + " failed: " + response.getMessage());
                            // The server's message is passed on unchanged and is also logged with
                            // the URL.
                            listener.onRequestFailed(response.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, url + " error: " + error);
                        // Volley reports network, timeout and HTTP failures here, instead of
                        // through onResponse.
                        listener.onRequestGetsVolleyError(error);
                    }
                });
        // Volley keeps no cached copy, so every call reaches the server.
        request.setShouldCache(false);
        RequestsQueueManager.addToRequestQueue(request);
    }
}
