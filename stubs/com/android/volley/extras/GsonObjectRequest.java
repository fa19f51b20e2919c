// Stand-in for com.android.volley.extras.GsonObjectRequest (a Volley add-on that no registry
// serves): a request whose body is an object written with Gson and whose answer is read with Gson
// into the output type.
package com.android.volley.extras;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;

public class GsonObjectRequest<R, T> extends Request<T> {

    protected final Gson gson = new Gson();
    protected final R object;
    protected final Type inputType;
    protected final Class<T> outputType;
    private final Response.Listener<T> listener;

    public GsonObjectRequest(int method, String url, R postObject, Class<T> outputType,
                             Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.object = postObject;
        this.inputType = postObject == null ? Object.class : postObject.getClass();
        this.outputType = outputType;
        this.listener = listener;
    }

    @Override
    public String getBodyContentType() {
        return "application/json; charset=utf-8";
    }

    @Override
    public byte[] getBody() {
        try {
            return gson.toJson(object, inputType).getBytes("utf-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            T result = gson.fromJson(json, outputType);
            if (result == null) {
                return Response.error(new ParseError(response));
            }
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException e) {
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverResponse(T response) {
        listener.onResponse(response);
    }
}
