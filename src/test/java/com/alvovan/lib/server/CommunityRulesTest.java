package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.listeners.RequestListener;
import com.android.volley.VolleyError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/**
 * The community rules against the server stand-in: login, offline, like toggling, server errors,
 * album description and play count, the parameters added to page URLs.
 */
@RunWith(StandInRunner.class)
public class CommunityRulesTest {

    private StandInServer server;
    private Context context;
    private String storePk;

    /** What a RequestListener heard last: "ok", "failed" or "error". */
    private String heard;

    private final RequestListener recorder = new LoginListener() {
        @Override
        public void onRequestSucceed(Object data) {
            heard = "ok";
        }

        @Override
        public void onRequestFailed(String errorMessage) {
            heard = "failed";
        }

        @Override
        public void onRequestGetsVolleyError(VolleyError error) {
            heard = "error";
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start();
        server.reset();
        server.addUser("anna", "secret1");
        storePk = String.valueOf(server.addAlbum("Farm", "Animals of the farm"));
        context = RuntimeEnvironment.getApplication();
        heard = null;
    }

    /** Leaves the shared stand-in empty for the next test class of this JVM. */
    @After
    public void tearDown() {
        server.reset();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out", condition.call());
    }

    private void waitHeard() throws Exception {
        waitFor(() -> heard != null);
    }

    private int logged(String request) {
        int count = 0;
        for (String line : server.getRequestLog()) {
            count += line.equals(request) ? 1 : 0;
        }
        return count;
    }

    @Test
    public void loginDialogChecksPasswordThenLogsIn() throws Exception {
        final int[] logins = {0};
        LoginManager.getInstance().registerListener(new LoginStatusListener() {
            @Override
            public void onLogin() {
                logins[0]++;
            }

            @Override
            public void onLogout() {
            }
        });
        Activity activity = Robolectric.setupActivity(Activity.class);
        LoginManager.getInstance().showLoginDialog(activity);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = (EditText) dialog.findViewById(R.id.loginUserName);
        EditText password = (EditText) dialog.findViewById(R.id.loginPassword);

        name.setText("anna");
        password.setText("12345");
        dialog.findViewById(R.id.loginBtn).performClick();
        assertEquals(context.getString(R.string.missingOrInvalidParameters), ShadowToast.getTextOfLatestToast());
        assertEquals(0, logged("POST /community/api/login"));

        password.setText("wrong12");
        dialog.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> context.getString(R.string.loginError).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(LoginManager.getInstance().isLoggedIn());
        assertTrue(dialog.isShowing());

        password.setText("secret1");
        dialog.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> LoginManager.getInstance().isLoggedIn());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        assertEquals(1, logins[0]);
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(context).getString(Params.SHARED_PREF_KEY_ACCOUNT, null));
        assertEquals("anna", ContentManager.getInstance().getProfile().getUserName());
    }

    @Test
    public void offlineLoginSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(ConnectionManager.isConnectedToInternet(context));
        LoginManager.getInstance().login("anna", "secret1", (LoginListener) recorder);
        assertEquals("failed", heard);
        assertEquals(context.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getRequestLog().isEmpty());
    }

    @Test
    public void likeTogglesInTheNextProfile() throws Exception {
        LoginManager.getInstance().login("anna", "secret1", (LoginListener) recorder);
        waitHeard();
        assertFalse(ContentManager.getInstance().getProfile().isAlbumLiked(storePk));

        heard = null;
        ContentManager.getInstance().likeAlbum(recorder, storePk);
        waitHeard();
        heard = null;
        ContentManager.getInstance().getProfileFromServer(recorder);
        waitHeard();
        assertTrue(ContentManager.getInstance().getProfile().isAlbumLiked(storePk));

        heard = null;
        ContentManager.getInstance().unlikeAlbum(recorder, storePk);
        waitHeard();
        heard = null;
        ContentManager.getInstance().getProfileFromServer(recorder);
        waitHeard();
        assertFalse(ContentManager.getInstance().getProfile().isAlbumLiked(storePk));

        heard = null;
        ContentManager.getInstance().likeAlbum(recorder, "999");
        waitHeard();
        assertEquals("failed", heard);

        server.setFailing(true);
        heard = null;
        ContentManager.getInstance().likeAlbum(recorder, storePk);
        waitHeard();
        assertEquals("error", heard);
    }

    @Test
    public void descriptionAndPlayCountNeedAStorePk() throws Exception {
        final String[] description = {null};
        ConnectionManager.OnDescriptionListener listener = new ConnectionManager.OnDescriptionListener() {
            @Override
            public void descriptionReceived(String text) {
                description[0] = text;
            }

            @Override
            public void descriptionNotReceived() {
                description[0] = "none";
            }
        };
        ConnectionManager.requestAlbumDescription(null, listener);
        ConnectionManager.playGameWithPK(null, context);
        assertEquals("none", description[0]);
        assertTrue(server.getRequestLog().isEmpty());

        description[0] = null;
        ConnectionManager.requestAlbumDescription(storePk, listener);
        ConnectionManager.playGameWithPK(storePk, context);
        waitFor(() -> description[0] != null && server.getPlayCount(Long.parseLong(storePk)) == 1);
        assertEquals("Animals of the farm", description[0]);
    }

    @Test
    public void pageUrlsGetTheAppParameters() {
        String url = ConnectionManager.addNecesaryParamsToURL("http://banner.example/list/?a=1");
        assertEquals("http://banner.example/list/?a=1&bundle_id=it.alvovan.attsa.littlest&ver=1.0&client=Android", url);
        assertTrue(ConnectionManager.getRegisterUrl().startsWith(server.getBaseUrl() + "community/register/?bundle_id="));
    }
}
