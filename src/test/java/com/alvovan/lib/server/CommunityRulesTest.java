/*
 * Runs the community managers against a StandInServer under StandInRunner. Each test starts from a
 * server that has been reset and then given one user and one album; a single listener, recorder,
 * stores in heard which callback fired last. waitFor polls a condition while idling the main
 * looper, so callbacks posted there get to run. The tests cover offline login, failed answers and
 * server errors with their toasts, requests skipped when there is no store pk, liked albums on a
 * profile, and parameters appended to page URLs.
 */
package com.alvovan.lib.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.alvovan.lib.R;
import com.alvovan.lib.listeners.LoginListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.server.entities.AlbumStore;
import com.alvovan.lib.server.entities.Profile;
import com.alvovan.lib.server.listeners.RequestListener;
import com.android.volley.VolleyError;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.concurrent.Callable;

/**
 * The community rules against the server stand-in: offline login, failed answers and server
 * errors, no store pk, the parameters added to a URL that has a query. The jobs themselves go
 * through the screens in it.alvovan.attsa.littlest.CommunityJobsTest.
 */
@RunWith(StandInRunner.class)
public class CommunityRulesTest {

    private StandInServer server;
    private Context context;
    /**
     * The pk of the album added in setUp, as a string.
     */
    private String storePk;

    /** What a RequestListener heard last: "ok", "failed" or "error". */
    private String heard;

    /**
     * One object serves both as the RequestListener for ContentManager and, cast, as the
     * LoginListener for LoginManager; each callback overwrites heard.
     */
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
        // The server is reset before users and albums are added, so nothing left from earlier
        // tests is seen.
        server.reset();
        server.addUser("anna", "secret1");
        storePk = String.valueOf(server.addAlbum("Farm", "Animals of the farm"));
        context = RuntimeEnvironment.getApplication();
        // Cleared so that waitHeard waits for a callback from this test only.
        heard = null;
    }

    /** Leaves the shared stand-in empty for the next test class of this JVM. */
    @After
    public void tearDown() {
        server.reset();
    }

    /**
     * Checks the condition before each 10 ms sleep and looper idle, for at most 500 rounds (about
     * 5 s of sleep), then asserts it one last time so a timeout fails with "timed out".
     */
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

    @Test
    public void offlineLoginSendsNothing() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the app counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(ConnectionManager.isConnectedToInternet(context));
        LoginManager.getInstance().login("anna", "secret1", (LoginListener) recorder);
        // This is checked straight after login with no waiting, so the failure callback runs
        // inside the login call itself, and the request log shows nothing reached the server.
        assertEquals("failed", heard);
        assertEquals(context.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());
        assertTrue(server.getRequestLog().isEmpty());
    }

    @Test
    public void failedAnswersAndServerErrorsReachTheirCallbacks() throws Exception {
        LoginManager.getInstance().login("anna", "secret1", (LoginListener) recorder);
        waitHeard();
        heard = null;
        // After the login, liking pk 999 asks for an album the server was never given, since setUp
        // added only storePk, so onRequestFailed fires.
        ContentManager.getInstance().likeAlbum(recorder, "999");
        waitHeard();
        assertEquals("failed", heard);

        // A failing server makes login reach onRequestGetsVolleyError and show the
        // connection-error toast.
        server.setFailing(true);
        heard = null;
        LoginManager.getInstance().login("anna", "secret1", (LoginListener) recorder);
        waitHeard();
        assertEquals("error", heard);
        assertEquals(context.getString(R.string.connectionError), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noStorePkSendsNoDescriptionOrPlay() throws Exception {
        // A one-element array lets the anonymous listener write a result that the test can read
        // afterwards.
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
        // The null-pk request calls descriptionNotReceived within the call, with no waiting; the
        // request log checked at the end shows that neither null-pk call sent anything.
        assertEquals("none", description[0]);

        // A request with a store pk, sent after them, is the only one the server gets.
        description[0] = null;
        ConnectionManager.requestAlbumDescription(storePk, listener);
        waitFor(() -> description[0] != null);
        assertEquals("Animals of the farm", description[0]);
        // The log holds exactly one entry: the description POST for storePk.
        assertEquals(Arrays.asList("POST /store/api/albums/" + storePk + "/description"), server.getRequestLog());
    }

    @Test
    public void aProfileWithoutLikedAlbumsLikesNoneUntilOneIsAdded() {
        // The profile JSON has no liked-album field, yet isAlbumLiked answers false instead of
        // failing.
        Profile profile = new Gson().fromJson("{\"username\":\"anna\"}", Profile.class);
        assertFalse(profile.isAlbumLiked(storePk));
        profile.addLikedAlbum(new Gson().fromJson("{\"pk\":" + storePk + "}", AlbumStore.class));
        assertTrue(profile.isAlbumLiked(storePk));
    }

    @Test
    public void pageUrlsGetTheAppParameters() {
        // The URL already has a query, so the parameters are appended with "&" in the order
        // bundle_id, ver, client.
        String url = ConnectionManager.addNecesaryParamsToURL("http://banner.example/list/?a=1");
        assertEquals("http://banner.example/list/?a=1&bundle_id=it.alvovan.attsa.littlest&ver=1.0&client=Android", url);
    }
}
