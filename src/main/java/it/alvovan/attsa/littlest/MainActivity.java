/*
 * Fits the shared start screen to this app. onCreate sets the background and wires the play,
 * market, share and particle views by id. It then shows the version, moves the shared banner into
 * this layout, hooks the download button, applies typefaces and passes the launch extras on. The
 * overrides give the layout, market and player classes, game path, analytics prefix and key,
 * loading policy and share panel class.
 */
package it.alvovan.attsa.littlest;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.MarketActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.server.common.ServerUrls;
import com.alvovan.lib.views.popovers.SharePanel;

import it.alvovan.attsa.littlest.share.StandaloneSharePanel;

/**
 * The start screen: Play, more games, the share menu, the airplane, the version and the banner.
 */
public class MainActivity extends BaseMainActivity {

	/**
	 * Starts every analytics event name, so the download tap logs this prefix followed by
	 * ANALYTICS_ALVOVAN_DOWNLOAD.
	 */
	private static final String FLURRY_PREFIX = "Littlest_";
	private static final String FLURRY_KEY = "FLURRY_APP_KEY";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.parent_layout).setBackgroundDrawable(new BitmapDrawable(getResources(), getBackgroundImage()));

		setupPlayButton(R.id.play_right_button);
		setupMarketButton(R.id.market_button);
		setupShareButton(R.id.share_and_feedback_button);
		setupParticleSystemView(R.id.particle_system_view);

		((TextView) findViewById(R.id.version_text_view)).setText(AlvoVanPlayer.version);

		// The banner web view belongs to the application and outlives each start screen, so it
		// leaves a previous screen's frame first.
		final WebView banner = AlvoVanPlayer.getInstance().getBannerWebView();
		if (banner.getParent() != null) {
			((ViewGroup) banner.getParent()).removeView(banner);
		}
		((ViewGroup) findViewById(R.id.banner_frame_layout)).addView(banner);

		findViewById(R.id.full_alvovan_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FlurryAgent.logEvent(getFluryPrefix() + BaseMainActivity.ANALYTICS_ALVOVAN_DOWNLOAD);
				// Opens the download landing page in whatever app handles the URL, after logging
				// the tap.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerUrls.DOWNLOAD_APP_LANDING_PAGE)));
			}
		});

		updateViewWithTypeface();

		// The splash screen forwards its launch extras here. They are null when none were given,
		// which the check below allows for.
		final Bundle args = getIntent().getExtras();
		handleIntentArgs(args);
		// Next on the finished popup comes back with the next game's store pk, shown in the market.
		if (args != null && args.getString(Params.GAME_STORE_PK) != null) {
			openMarket(args.getString(Params.GAME_STORE_PK));
		}
	}

	@Override
	protected int layoutForActivity() {
		return R.layout.activity_main;
	}

	@Override
	public void openMarket(String args) {
		// The store pk goes to the market under MARKET_ARGS_KEY, in the activity that
		// marketActivityClass names.
		final Intent intent = new Intent(this, marketActivityClass());
		intent.putExtra(MarketActivity.MARKET_ARGS_KEY, args);
		startActivity(intent);
	}

	@Override
	protected void gameLoadingFailed(Game game) {
		Toast.makeText(this, "The game can't be loaded", Toast.LENGTH_LONG).show();
	}

	@Override
	protected Class<? extends MarketActivity> marketActivityClass() {
		return MarketActivity.class;
	}

	@Override
	protected String getGamePath() {
		// This is the game the splash screen installed and handed to the application object.
		return AlvoVanPlayer.getInstance().getGame().getPath();
	}

	@Override
	protected String getFluryPrefix() {
		return FLURRY_PREFIX;
	}

	/** Play waits, behind a progress dialog, until the whole game has loaded. */
	@Override
	protected boolean waitUntilFullGameLoaded() {
		return true;
	}

	@Override
	protected boolean waitUntilFirstQuestionLoaded() {
		return false;
	}

	@Override
	protected Class<? extends PlayGameActivity> playActivityClass() {
		return PlayActivity.class;
	}

	@Override
	protected String getFlurryKey() {
		return FLURRY_KEY;
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		return MainActivity.class;
	}

	@Override
	protected Class<? extends SharePanel> sharePanelClass() {
		// SharePanel.quickActionMenu creates this class by reflection, so it needs a public no-arg
		// constructor.
		return StandaloneSharePanel.class;
	}
}
