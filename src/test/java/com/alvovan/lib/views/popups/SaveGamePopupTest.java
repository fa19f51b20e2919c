package com.alvovan.lib.views.popups;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.alvovan.lib.R;
import com.alvovan.lib.repository.GameFolders;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.UploadCenter;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * The save popup's checks before an upload, in their order: connection, publish options (loaded
 * when missing), their list, login.
 */
@RunWith(StandInRunner.class)
public class SaveGamePopupTest {

    @Test
    public void saveChecksConnectionThenOptionsThenLogin() throws Exception {
        final StandInServer server = StandInServer.start();
        server.reset();
        // Without this, an UploadCenter left over from an earlier test could already hold the
        // options, and the second click would skip the "not loaded" toast.
        ReflectionHelpers.setStaticField(UploadCenter.class, "sInstance", null);
        final Context context = RuntimeEnvironment.getApplication();
        final Game game = Repository.getInstance().getItem(GameFolders.writeFarmGame("farm"));
        game.prepareAsync();
        GameFolders.await(game::isLoaded);
        final Activity activity = Robolectric.setupActivity(Activity.class);
        final SaveGamePopup popup = new SaveGamePopup(activity, null);
        popup.prepare();
        activity.setContentView(popup);
        popup.showWithGame(game);
        final View save = popup.findViewById(R.id.save_button);
        final ListView categories = (ListView) popup.findViewById(R.id.list_view);
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so that it can be restored after the offline click.
        final NetworkInfo network = connectivity.getActiveNetworkInfo();

        shadowOf(connectivity).setActiveNetworkInfo(null);
        save.performClick();
        assertEquals(context.getString(R.string.no_network_connection_toast), ShadowToast.getTextOfLatestToast());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        save.performClick();
        // This click also sends the options request, which is the single POST that the request log
        // shows at the end.
        assertEquals("Publish options are not loaded. Please try again later...", ShadowToast.getTextOfLatestToast());
        // The request runs on a real thread, so the test polls until the options arrive instead of
        // idling once.
        GameFolders.await(() -> UploadCenter.getInstance().isPublishOptionsLoaded());
        // Loading the options does not fill the list by itself; only the next click does.
        assertNull(categories.getAdapter());

        save.performClick();
        // One row for each publish option, with the first row checked by default and no login
        // dialog yet.
        assertEquals(UploadCenter.getInstance().getPublishOptions().size(), categories.getCount());
        assertEquals(0, categories.getCheckedItemPosition());
        assertNull(ShadowDialog.getLatestDialog());

        save.performClick();
        // Runs the pending main-looper work so that the login dialog is showing before it is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        final Dialog login = ShadowDialog.getLatestDialog();
        assertTrue(login.isShowing());
        assertNotNull(login.findViewById(R.id.loginUserName));
        assertTrue(popup.isPopupShown());
        // Only the options load reached the server; the login dialog and the list step sent
        // nothing, and no upload was made.
        assertEquals(Arrays.asList("POST /store/api/publish/options"), server.getRequestLog());
        server.reset();
    }
}
