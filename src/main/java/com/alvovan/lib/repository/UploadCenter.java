/*
 * Publishes games through two server calls made on one shared instance. loadPublishOptions posts
 * once and keeps the returned categories, which callers read before choosing a category for
 * uploadGame. uploadGame builds a Volley POST whose URL carries the token, the game name and the
 * category, and whose body is the whole game folder zipped in memory. A successful answer stores
 * the pk on the game and in its metaInfo.plist before the listener is told. Failures are logged
 * and passed to the listener.
 */
package com.alvovan.lib.repository;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.alvovan.lib.common.ServerParams;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.RequestsManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.GameMetaInfo;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.RequestsQueueManager;
import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.extras.GsonObjectRequest;
import com.google.gson.annotations.SerializedName;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import xmlwise.Plist;

/**
 * Publishing games to the store. The publish options are the store categories a game can be
 * published in; they are loaded from the server once. An upload sends the game's folder as a zip
 * and gives the game the store pk the server answers, kept in the game's metaInfo.plist.
 */
public class UploadCenter {

    private static final String LOG_TAG = UploadCenter.class.getSimpleName();

    private static final String PUBLISH_OPTIONS_URL = ServerUrls.SECURED_SERVER_BASE_URL + "store/api/publish/options";
    private static final String UPLOAD_URL = ServerUrls.SECURED_SERVER_BASE_URL + "store/api/albums/upload";

    /** Every upload takes this long at most and is never repeated, so an album is stored once. */
    private static final int UPLOAD_TIMEOUT_MS = 60000;

    /**
     * Created lazily under the class lock by getInstance; the options and the loading flag live on
     * this one object.
     */
    private static UploadCenter sInstance;

    /**
     * Stays null until a load succeeds with categories; an answer without categories leaves it
     * null, so a later loadPublishOptions tries again.
     */
    private ArrayList<String> mPublishOptions;
    /**
     * Set before the request is queued and cleared in each of the three callbacks, so this object
     * has at most one options request in flight.
     */
    private boolean mLoadingPublishOptions;

    public static synchronized UploadCenter getInstance() {
        if (sInstance == null) {
            sInstance = new UploadCenter();
        }
        return sInstance;
    }

    public boolean isPublishOptionsLoaded() {
        return mPublishOptions != null;
    }

    /**
     * The store categories, null until loadPublishOptions has succeeded.
     */
    public ArrayList<String> getPublishOptions() {
        return mPublishOptions;
    }

    /**
     * Starts loading the options unless a load is running or there is no connection.
     */
    public void loadPublishOptions(Context context) {
        // With no connection nothing is queued and the flag stays false, so the caller can simply
        // call again later.
        if (mLoadingPublishOptions || !ConnectionManager.isConnectedToInternet(context)) {
            return;
        }
        mLoadingPublishOptions = true;
        RequestsManager.getInstance().post(PUBLISH_OPTIONS_URL, new BaseRequest(), PublishOptionsResponse.class,
                new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object data) {
                        mLoadingPublishOptions = false;
                        // The response list itself is kept, so callers of getPublishOptions see
                        // this same object.
                        mPublishOptions = ((PublishOptionsResponse) data).mCategories;
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        mLoadingPublishOptions = false;
                        Log.e(LOG_TAG, "Publish options not loaded: " + errorMessage);
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        mLoadingPublishOptions = false;
                        Log.e(LOG_TAG, "Publish options not loaded: " + error);
                    }
                });
    }

    /**
     * Uploads the files of the game's folder as the logged in user, in the given category (one of
     * getPublishOptions()). On success the game has its store pk and the listener gets the game.
     */
    public void uploadGame(final Game game, String category, final RequestListener listener) {
        // The common server parameters are added first; Uri.Builder then encodes token, name and
        // category, so a name such as "My game" is sent as My%20game.
        String url = Uri.parse(ConnectionManager.addNecesaryParamsToURL(UPLOAD_URL)).buildUpon()
                .appendQueryParameter(ServerParams.TOKEN, LoginManager.getInstance().getToken())
                .appendQueryParameter("name", game.getName())
                .appendQueryParameter("category", category)
                .build().toString();
        // The BaseRequest passed here is not what gets sent, because getBody below supplies the
        // zipped folder instead.
        GsonObjectRequest<BaseRequest, UploadResponse> request = new GsonObjectRequest<BaseRequest, UploadResponse>(
                Request.Method.POST, url, new BaseRequest(), UploadResponse.class,
                new Response.Listener<UploadResponse>() {
                    @Override
                    public void onResponse(UploadResponse response) {
                        if (response.isSuccess()) {
                            // The numeric pk becomes a decimal string before it is stored; 42
                            // gives "42".
                            setStorePk(game, String.valueOf(response.mPk));
                            listener.onRequestSucceed(game);
                        } else {
                            listener.onRequestFailed(response.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(LOG_TAG, "Upload failed: " + error);
                        listener.onRequestGetsVolleyError(error);
                    }
                }) {

            @Override
            public String getBodyContentType() {
                // Marks the body as a raw zip archive, matching what getBody returns.
                return "application/zip";
            }

            /**
             * Runs on Volley's network thread, so the folder is packed off the UI thread.
             */
            @Override
            public byte[] getBody() {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    ZipOutputStream zip = new ZipOutputStream(bytes);
                    addToZip(zip, new File(game.getPath()), "");
                    // Closing the zip writes its central directory, so the bytes form a complete
                    // archive only after this.
                    zip.close();
                    return bytes.toByteArray();
                } catch (IOException e) {
                    Log.e(LOG_TAG, "Can't pack " + game.getPath(), e);
                    return null;
                }
            }
        };
        // Upload answers are not kept in Volley's cache.
        request.setShouldCache(false);
        // Zero retries, so the backoff multiplier of 1 never comes into play.
        request.setRetryPolicy(new DefaultRetryPolicy(UPLOAD_TIMEOUT_MS, 0, 1f));
        RequestsQueueManager.addToRequestQueue(request);
    }

    private static void addToZip(ZipOutputStream zip, File folder, String prefix) throws IOException {
        byte[] buffer = new byte[8192];
        // Walks the folder depth first; a file images/a.png in the game folder becomes the entry
        // "images/a.png", and an empty subfolder adds no entry.
        for (File file : folder.listFiles()) {
            if (file.isDirectory()) {
                addToZip(zip, file, prefix + file.getName() + "/");
                continue;
            }
            // Each entry opened here is closed by closeEntry after the copy, before the next
            // putNextEntry.
            zip.putNextEntry(new ZipEntry(prefix + file.getName()));
            InputStream in = new FileInputStream(file);
            try {
                int count;
                // Copies in 8 KB chunks, reusing one buffer for every file of this folder.
                while ((count = in.read(buffer)) > 0) {
                    zip.write(buffer, 0, count);
                }
            } finally {
                // The input is closed even when a read or write fails; the IOException still
                // propagates to getBody.
                in.close();
            }
            zip.closeEntry();
        }
    }

    private static void setStorePk(Game game, String storePk) {
        // The in-memory meta info is updated first, so the game keeps its pk even if the file
        // cannot be written.
        game.metaInfo.storePk = storePk;
        Map<String, Object> metaInfo = new HashMap<String, Object>();
        metaInfo.put("storePk", storePk);
        try {
            // metaInfo.plist in the game folder is written from this map, which holds only the
            // storePk key.
            Plist.storeObject(metaInfo, game.getPath() + File.separator + GameMetaInfo.META_INFO_FILE);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Can't keep the store pk of " + game.getPath(), e);
        }
    }

    private static class PublishOptionsResponse extends BaseResponse {
        @SerializedName("categories")
        ArrayList<String> mCategories;
    }

    private static class UploadResponse extends BaseResponse {
        @SerializedName("pk")
        long mPk;
    }
}
