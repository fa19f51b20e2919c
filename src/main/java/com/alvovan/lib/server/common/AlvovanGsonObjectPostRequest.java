/*
 * Builds a Volley POST request whose body is the request object serialized to JSON by Gson,
 * encoded as UTF-8 and sent with a JSON content-type header, with the reply typed as the given
 * BaseResponse subclass through the GsonObjectRequest base.
 */
package com.alvovan.lib.server.common;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.extras.GsonObjectRequest;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends a POST request with Json object as a body. the Json parsed and returned as an object
 */


public class AlvovanGsonObjectPostRequest<R extends BaseRequest, T extends BaseResponse> extends GsonObjectRequest<R, T> {

    public static final String CHARSET_NAME = "UTF-8";
    private static final String CUSTOM_HEADER = "application/json";

    public AlvovanGsonObjectPostRequest(String url, R postObject, Class<T> outputType, Response.Listener<T> listener,
                                     Response.ErrorListener errorListener){
        super(Method.POST, url, postObject, outputType, listener, errorListener);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built on each call, so the only header sent is content-type and nothing
        // from the superclass headers is merged in.
        Map<String, String> headerParams = new HashMap<String, String>();
        headerParams.put("content-type", CUSTOM_HEADER);
        return headerParams;
    }

    @Override
    public byte[] getBody() {
        byte[] body = null;
        try {
            // gson, object and inputType come from GsonObjectRequest; passing inputType makes Gson
            // serialize by the declared request type rather than the runtime class.
            body = gson.toJson(object, inputType).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            // If the encoding lookup failed, the method returns null as the body.
            e.printStackTrace();
        }
        return body ;
    }
}
