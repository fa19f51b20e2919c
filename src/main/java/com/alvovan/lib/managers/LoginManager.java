/*
 * login posts the user name and password through RequestsManager. On success it builds and saves
 * the Account, gives the profile to ContentManager, answers the caller and then notifies the
 * status listeners. logout clears the same state and tells only the registered listeners. getToken
 * is read by RequestsManager for every request, so a login changes what all later requests carry.
 * The dialog owner set by showLoginDialog is told once at the next successful login and is then
 * forgotten.
 */
package com.alvovan.lib.managers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.dialogs.LoginDialog;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.alvovan.lib.server.requests.BaseRequest;
import com.alvovan.lib.server.responses.BaseResponse;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

/**
 * Keeps the logged in account (user name and token) in the shared preferences under
 * Params.SHARED_PREF_KEY_ACCOUNT, so a login lasts across starts. Registered listeners hear every
 * login and logout; the screen that opened the login dialog hears the login it asked for.
 */
public class LoginManager {

    private static final String LOG_TAG = LoginManager.class.getSimpleName();

    private static LoginManager sInstance;

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final Gson mGson = new Gson();
    private Account mAccount;
    private final ArrayList<LoginStatusListener> mListeners = new ArrayList<LoginStatusListener>();
    private LoginStatusListener mDialogOwner;

    public static void init(Context context) {
        sInstance = new LoginManager(context);
    }

    public static LoginManager getInstance() {
        return sInstance;
    }

    private LoginManager(Context context) {
        mContext = context;
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A stored account means the user is still logged in. Its JSON, with keys username and
        // token, is read back into mAccount.
        String account = mPreferences.getString(Params.SHARED_PREF_KEY_ACCOUNT, null);
        if (account != null) {
            mAccount = mGson.fromJson(account, Account.class);
        }
    }

    public boolean isLoggedIn() {
        return mAccount != null;
    }

    public String getToken() {
        return mAccount == null ? null : mAccount.token;
    }

    /**
     * Duplicates are ignored, so each listener hears each event once.
     */
    public void registerListener(LoginStatusListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unRegisterListener(LoginStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Shows the login dialog over the activity. When the activity is a LoginStatusListener it is
     * told about the login that follows, registered or not.
     */
    public void showLoginDialog(Activity activity) {
        // Replaced on every call, so only the activity of the latest dialog is told. It is null
        // when that activity is not a listener.
        mDialogOwner = activity instanceof LoginStatusListener ? (LoginStatusListener) activity : null;
        new LoginDialog().show(activity.getFragmentManager(), LoginDialog.class.getSimpleName());
    }

    /**
     * Offline nothing is sent: a toast tells it and the listener hears onRequestFailed. A wrong
     * name or password shows the loginError toast.
     */
    public void login(final String userName, String password, final LoginListener listener) {
        // Offline, nothing is posted and only onRequestFailed is called, with the toast text as
        // its message.
        if (!ConnectionManager.isConnectedToInternet(mContext)) {
            String message = mContext.getString(R.string.no_network_connection_toast);
            Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            listener.onRequestFailed(message);
            return;
        }
        LoginRequest request = new LoginRequest();
        request.userName = userName;
        request.password = password;
        RequestsManager.getInstance().post(ServerUrls.LOGIN_REQUEST_URL, request, LoginResponse.class, new RequestListener() {
            @Override
            public void onRequestSucceed(Object data) {
                LoginResponse response = (LoginResponse) data;
                mAccount = new Account();
                mAccount.userName = userName;
                mAccount.token = response.mToken;
                // commit writes synchronously, so the account is on disk before anyone hears of
                // the login.
                mPreferences.edit().putString(Params.SHARED_PREF_KEY_ACCOUNT, mGson.toJson(mAccount)).commit();
                // Set before the listener runs, so ContentManager.getProfile already returns the
                // new profile inside its callback.
                ContentManager.getInstance().setProfile(response.mProfile);
                Log.d(LOG_TAG, "Logged in as " + userName);
                listener.onRequestSucceed(response.mProfile);
                // The caller's listener hears first, then the status listeners and the dialog
                // owner.
                notifyLogin();
            }

            @Override
            public void onRequestFailed(String errorMessage) {
                // Every "failed" answer from the server gets this toast, whatever its message.
                Toast.makeText(mContext, mContext.getString(R.string.loginError), Toast.LENGTH_LONG).show();
                listener.onRequestFailed(errorMessage);
            }

            @Override
            public void onRequestGetsVolleyError(VolleyError error) {
                Toast.makeText(mContext, mContext.getString(R.string.connectionError), Toast.LENGTH_LONG).show();
                listener.onRequestGetsVolleyError(error);
            }
        });
    }

    /**
     * Forgets the account at once and tells the server, which drops the token.
     */
    public void logout() {
        // Posted before mAccount is cleared, because post reads the token at call time and the
        // logout request must still carry it.
        RequestsManager.getInstance().post(ServerUrls.LOGOUT_REQUEST_URL, new BaseRequest(), BaseResponse.class,
                new RequestListener() {
                    @Override
                    public void onRequestSucceed(Object data) {
                        Log.d(LOG_TAG, "Logged out");
                    }

                    @Override
                    public void onRequestFailed(String errorMessage) {
                        Log.e(LOG_TAG, "Logout failed: " + errorMessage);
                    }

                    @Override
                    public void onRequestGetsVolleyError(VolleyError error) {
                        Log.e(LOG_TAG, "Logout failed: " + error);
                    }
                });
        mAccount = null;
        mPreferences.edit().remove(Params.SHARED_PREF_KEY_ACCOUNT).commit();
        ContentManager.getInstance().setProfile(null);
        // Iterates over a copy, so a listener may unregister itself inside onLogout. The dialog
        // owner is not told of logouts.
        for (LoginStatusListener listener : new ArrayList<LoginStatusListener>(mListeners)) {
            listener.onLogout();
        }
    }

    private void notifyLogin() {
        // The copy lets listeners unregister during onLogin. The owner is added only if it is not
        // already registered, so it hears onLogin once.
        ArrayList<LoginStatusListener> listeners = new ArrayList<LoginStatusListener>(mListeners);
        if (mDialogOwner != null && !listeners.contains(mDialogOwner)) {
            listeners.add(mDialogOwner);
        }
        // Cleared before the callbacks, so a later login does not reach this screen again.
        mDialogOwner = null;
        for (LoginStatusListener listener : listeners) {
            listener.onLogin();
        }
    }

    /**
     * Stored as JSON under Params.SHARED_PREF_KEY_ACCOUNT and read back by the constructor.
     */
    private static class Account {
        @SerializedName("username")
        String userName;

        @SerializedName("token")
        String token;
    }

    private static class LoginRequest extends BaseRequest {
        @SerializedName("username")
        String userName;

        @SerializedName("password")
        String password;
    }

    private static class LoginResponse extends BaseResponse {
        @SerializedName("token")
        String mToken;

        @SerializedName("data")
        Profile mProfile;
    }
}
