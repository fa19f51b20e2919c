package com.alvovan.lib.server;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import com.alvovan.lib.common.ServerParams;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;

/**
 * Connection state, the application's identity on the server and the store calls that need no
 * login: an album's description and the count of its plays.
 */
public class ConnectionManager {

    private static final String LOG_TAG = ConnectionManager.class.getSimpleName();

    /** Set by the application at start. */
    public static String BUNDLE_ID;
    public static String VERSION;

    private static final String ALBUMS_API_URL = ServerUrls.SECURED_SERVER_BASE_URL + "store/api/albums/";

    public interface OnDescriptionListener {
        void descriptionReceived(String description);

        void descriptionNotReceived();
    }

    public static boolean isConnectedToInternet(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Adds the bundle id, the version and the client to the query of a page URL, so the server
     * knows which application asks. "http://h/p/" becomes
     * "http://h/p/?bundle_id=...&ver=...&client=Android".
     */
    public static String addNecesaryParamsToURL(String url) {
        return Uri.parse(url).buildUpon()
                .appendQueryParameter(ServerParams.BUNDLE_ID, BUNDLE_ID)
                .appendQueryParameter(ServerParams.VERSION, VERSION)
                .appendQueryParameter("client", ServerParams.ANDROID_CLIENT)
                .build().toString();
    }

    /**
     * An album that is not on the server (no store pk) has no description: the listener hears
     * descriptionNotReceived at once and nothing is sent.
     */
    public static void requestAlbumDescription(String storePk, final OnDescriptionListener listener) {
        if (storePk == null) {
            listener.descriptionNotReceived();
            return;
        }
        RequestsManager.getInstance().post(ALBUMS_API_URL + storePk + "/description", new BaseRequest(),
                DescriptionResponse.class, new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object data) {
                        listener.descriptionReceived(((DescriptionResponse) data).mDescription);
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        listener.descriptionNotReceived();
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        listener.descriptionNotReceived();
                    }
                });
    }

    /**
     * Counts a play of the album on the server. Nothing is sent for an album without a store pk
     * or while offline.
     */
    public static void playGameWithPK(String storePk, Context context) {
        if (storePk == null || !isConnectedToInternet(context)) {
            return;
        }
        RequestsManager.getInstance().post(ALBUMS_API_URL + storePk + "/play", new BaseRequest(),
                BaseResponse.class, new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object data) {
                        Log.d(LOG_TAG, "Play counted");
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Log.e(LOG_TAG, "Play not counted: " + errorMessage);
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        Log.e(LOG_TAG, "Play not counted: " + error);
                    }
                });
    }

    public static String getRegisterUrl() {
        return addNecesaryParamsToURL(ServerUrls.SECURED_SERVER_BASE_URL + "community/register/");
    }

    public static String getPasswordRecoverUrl() {
        return addNecesaryParamsToURL(ServerUrls.SECURED_SERVER_BASE_URL + "community/password/recover/");
    }

    private static class DescriptionResponse extends BaseResponse {
        @SerializedName("description")
        String mDescription;
    }
}
