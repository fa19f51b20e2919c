/*
 * Requests go through RequestsManager.post. Two of them are wrapped in a ForwardingListener, which
 * passes failures on and unpacks the "data" field of a successful answer before the caller's
 * listener gets it. The fetched profile is also written by LoginManager through setProfile when
 * the user logs in or out. init must run before getInstance returns anything.
 */
package com.alvovan.lib.managers;

import android.content.Context;

import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;
import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Community content of the logged in user (the profile, likes) and the store's sticker packs.
 * The profile fetched last is kept; it is stored before the listener hears of it.
 */
public class ContentManager {

    private static ContentManager sInstance;

    private Profile mProfile;

    /**
     * The context is not used.
     */
    public static void init(Context context) {
        sInstance = new ContentManager();
    }

    public static ContentManager getInstance() {
        return sInstance;
    }

    public Profile getProfile() {
        return mProfile;
    }

    /**
     * Package-private so that LoginManager can set the profile on login and clear it to null on
     * logout.
     */
    void setProfile(Profile profile) {
        mProfile = profile;
    }

    public void getProfileFromServer(RequestListener listener) {
        RequestsManager.getInstance().post(ServerUrls.GET_PROFILE_REQUEST_URL, new BaseRequest(), ProfileResponse.class,
                new ForwardingListener(listener) {
                    @Override
                    public void onRequestSucceed(Object data) {
                        mProfile = ((ProfileResponse) data).mProfile;
                        target.onRequestSucceed(mProfile);
                    }
                });
    }

    public void likeAlbum(RequestListener listener, String storePk) {
        sendLike(listener, storePk, false);
    }

    public void unlikeAlbum(RequestListener listener, String storePk) {
        sendLike(listener, storePk, true);
    }

    private void sendLike(RequestListener listener, String storePk, boolean unlike) {
        LikeRequest request = new LikeRequest();
        request.unlike = unlike;
        // LIKE_ALBUM_URL is a format pattern that takes storePk. Like and unlike use the same URL
        // and differ only by the unlike flag in the body. On success the listener gets the
        // BaseResponse itself.
        RequestsManager.getInstance().post(String.format(ServerUrls.LIKE_ALBUM_URL, storePk), request, BaseResponse.class,
                listener);
    }

    /**
     * On success the listener gets an ArrayList of StickerPack.
     */
    public void getStickerPackList(RequestListener listener) {
        RequestsManager.getInstance().post(ServerUrls.STICKER_REQUEST_URL, new BaseRequest(), StickerPacksResponse.class,
                new ForwardingListener(listener) {
                    @Override
                    public void onRequestSucceed(Object data) {
                        target.onRequestSucceed(((StickerPacksResponse) data).mStickerPacks);
                    }
                });
    }

    /**
     * Passes failures on unchanged; subclasses unpack the successful answer.
     */
    private static abstract class ForwardingListener implements RequestListener {
        final RequestListener target;

        ForwardingListener(RequestListener target) {
            this.target = target;
        }

        @Override
        public void onRequestFailed(String errorMessage) {
            target.onRequestFailed(errorMessage);
        }

        @Override
        public void onRequestGetsVolleyError(VolleyError error) {
            target.onRequestGetsVolleyError(error);
        }
    }

    private static class LikeRequest extends BaseRequest {
        @SerializedName("unlike")
        boolean unlike;
    }

    private static class ProfileResponse extends BaseResponse {
        @SerializedName("data")
        Profile mProfile;
    }

    private static class StickerPacksResponse extends BaseResponse {
        @SerializedName("data")
        ArrayList<StickerPack> mStickerPacks;
    }
}
