package com.alvovan.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.ConnectionManager;
import com.alvovan.lib.server.common.ServerUrls;

/**
 * Sharing games and the links to the maker's pages.
 */
public class ShareUtils {

	private static final String FACEBOOK_PAGE_URL = ServerUrls.SERVER_BASE_URL + "facebook/";

	/**
	 * A game is shared through its store page, so it needs a login and a store pk first; the
	 * listener is asked for whichever is missing. Otherwise the store description is fetched and
	 * the game is offered through the share chooser.
	 */
	public static void shareGame(final Activity activity, final Game game, final ShareListener listener) {
		if (!LoginManager.getInstance().isLoggedIn()) {
			listener.onLoginNeeded();
			return;
		}
		if (game.metaInfo.storePk == null) {
			listener.onUploadToServerNeeded();
			return;
		}
		listener.onGetDescriptionStart();
		ConnectionManager.requestAlbumDescription(game.metaInfo.storePk, new ConnectionManager.OnDescriptionListener() {
			@Override
			public void descriptionReceived(String description) {
				listener.onGetDescriptionFinished();
				share(activity, game.getName(), description + "\n" + storePageUrl(game));
			}

			@Override
			public void descriptionNotReceived() {
				listener.onGetDescriptionFinished();
				share(activity, game.getName(), storePageUrl(game));
			}
		});
	}

	/**
	 * Shares the name of the application's game with the page to download the application.
	 */
	public static void shareGameInfoWith(Activity activity, Game game) {
		share(activity, game.getName(), game.getName() + "\n" + ServerUrls.DOWNLOAD_APP_LANDING_PAGE);
	}

	public static void visitFacebookPage(Context context) {
		openUrl(context, FACEBOOK_PAGE_URL);
	}

	public static void visitMarket(Context context, Class<? extends MarketActivity> marketActivityClass) {
		if (ConnectionManager.isConnectedToInternet(context)) {
			context.startActivity(new Intent(context, marketActivityClass));
		} else {
			Toast.makeText(context, context.getString(R.string.no_network_connection_toast), Toast.LENGTH_SHORT).show();
		}
	}

	private static String storePageUrl(Game game) {
		return ServerUrls.SERVER_BASE_URL + "store/" + game.metaInfo.storePk;
	}

	private static void share(Activity activity, String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, "Share"));
	}

	private static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
