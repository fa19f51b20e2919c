/*
 * Plugs this app's activities into the shared game creator. The base class gets the artist screen,
 * the preview player and the start screen from these three overrides.
 */
package it.alvovan.attsa.littlest;

import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.GameCreatorActivity;
import com.alvovan.lib.activities.PlayGameActivity;

/**
 * The app's game creator: photos come from PaintActivity, a preview plays in PlayActivity.
 */
public class CreatorActivity extends GameCreatorActivity {

	@Override
	protected Class<? extends BaseActivity> getArtistActivityClass() {
		return PaintActivity.class;
	}

	@Override
	protected Class<? extends PlayGameActivity> playActivityClass() {
		return PlayActivity.class;
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		// The start screen the creator goes back to.
		return MainActivity.class;
	}
}
