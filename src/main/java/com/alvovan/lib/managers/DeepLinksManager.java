package com.alvovan.lib.managers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.utils.DeepLink;

import java.util.Locale;

/**
 * Routes the example.deeplink:// links (and their http://www.deeplink.example/application/ form).
 * The manifest sends them to the launcher, so the app starts as usual; a link the app knows is
 * kept until the start screen comes up and is routed from there:
 * <ul>
 * <li>web_search/&lt;key&gt; and creation_pack/&lt;pack pk&gt; open the artist screen for a new
 * game with the DeepLink as its "deeplink" extra;</li>
 * <li>market_search/&lt;args&gt; and appstore_popup/&lt;pk&gt; call the start screen's
 * openMarket(args);</li>
 * <li>news/&lt;url&gt; gives the start screen Params.SHOW_NEWS_KEY (true) and NEWS_URL, so it shows
 * the news popup.</li>
 * </ul>
 * Any other link, and a creation-pack link whose last segment is not a decimal integer, is left
 * alone.
 */
public class DeepLinksManager {

	private static final String TAG = "DeepLinksManager";

	/**
	 * Formed like the Params links; the last path segment is the sticker pack's pk.
	 */
	public static final String DEEP_LINK_CREATION_PACK_SCHEMA = Params.DEEP_LINK_SCHEMA + "://creation_pack/";

	private static DeepLinksManager instance;

	private DeepLink mPendingLink;

	public static void init(Context context) {
		instance = new DeepLinksManager();
		((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance.mCallbacks);
	}

	/**
	 * The DeepLink for a link the app routes, or null.
	 */
	public static DeepLink deepLinkFrom(Uri uri) {
		// http://www.deeplink.example/application/<action>/... is the same link as
		// example.deeplink://<action>/...
		String httpPrefix = "http://" + Params.DEEP_LINK_HTTP_HOST + Params.DEEP_LINK_HTTP_PATH_PREFIX + "/";
		if (uri != null && uri.toString().startsWith(httpPrefix)) {
			uri = Uri.parse(Params.DEEP_LINK_SCHEMA + "://" + uri.toString().substring(httpPrefix.length()));
		}
		if (uri == null || !Params.DEEP_LINK_SCHEMA.equals(uri.getScheme()) || uri.getHost() == null) {
			return null;
		}
		DeepLink.Action action;
		try {
			action = DeepLink.Action.valueOf(uri.getHost().toUpperCase(Locale.US));
		} catch (IllegalArgumentException e) {
			Log.i(TAG, "No receiver for " + uri);
			return null;
		}
		if (action == DeepLink.Action.CREATION_PACK) {
			try {
				Integer.parseInt(uri.getLastPathSegment());
			} catch (NumberFormatException e) {
				Log.e(TAG, "Not a sticker pack number: " + uri);
				return null;
			}
		}
		return new DeepLink(action, uri);
	}

	/**
	 * Everything after the action in the link, decoded: "example.deeplink://news/http://x/y" gives
	 * "http://x/y".
	 */
	private static String argumentsOf(DeepLink link) {
		String prefix = Params.DEEP_LINK_SCHEMA + "://" + link.getUri().getHost() + "/";
		String whole = link.getUri().toString();
		return whole.length() > prefix.length() ? Uri.decode(whole.substring(prefix.length())) : "";
	}

	private void route(BaseMainActivity mainActivity, DeepLink link) {
		Log.i(TAG, "Routing " + link.getUri());
		switch (link.getAction()) {
		case MARKET_SEARCH:
		case APPSTORE_POPUP:
			mainActivity.openMarket(argumentsOf(link));
			break;
		case WEB_SEARCH:
		case CREATION_PACK:
			Intent artist = new Intent(mainActivity, artistActivityClass(mainActivity));
			artist.putExtra(ArtistActivity.EXTRA_NEW_GAME, true);
			artist.putExtra(ArtistActivity.EXTRA_DEEP_LINK, link);
			mainActivity.startActivity(artist);
			break;
		default:
			break;
		}
	}

	/**
	 * The app's ArtistActivity subclass, as the manifest declares it.
	 */
	private static Class<?> artistActivityClass(Context context) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			for (ActivityInfo activityInfo : info.activities) {
				Class<?> activityClass = context.getClassLoader().loadClass(activityInfo.name);
				if (ArtistActivity.class.isAssignableFrom(activityClass)) {
					return activityClass;
				}
			}
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No ArtistActivity in the manifest");
	}

	private final Application.ActivityLifecycleCallbacks mCallbacks = new Application.ActivityLifecycleCallbacks() {

		/**
		 * Runs inside the activity's super.onCreate, before the screen reads its extras, so a
		 * news link reaches the start screen as its SHOW_NEWS_KEY and NEWS_URL.
		 */
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			if (savedInstanceState == null) {
				DeepLink link = deepLinkFrom(activity.getIntent().getData());
				if (link != null) {
					mPendingLink = link;
				}
			}
			if (activity instanceof BaseMainActivity && mPendingLink != null
					&& mPendingLink.getAction() == DeepLink.Action.NEWS) {
				activity.getIntent().putExtra(Params.SHOW_NEWS_KEY, true);
				activity.getIntent().putExtra(Params.NEWS_URL, argumentsOf(mPendingLink));
				mPendingLink = null;
			}
		}

		@Override
		public void onActivityResumed(Activity activity) {
			if (activity instanceof BaseMainActivity && mPendingLink != null) {
				DeepLink link = mPendingLink;
				mPendingLink = null;
				route((BaseMainActivity) activity, link);
			}
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	};
}
