package com.alvovan.lib.server.listeners;

import com.android.volley.VolleyError;

/**
 * Answer of a server call, delivered on the UI thread. onRequestFailed means the server answered
 * with a failed result; onRequestGetsVolleyError means the call itself failed (no answer, HTTP
 * error or an answer that could not be parsed).
 */
public interface RequestListener {

    void onRequestSucceed(Object data);

    void onRequestFailed(String errorMessage);

    void onRequestGetsVolleyError(VolleyError error);
}
