package it.alvovan.attsa.littlest;

import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.PlayGameActivity;

/**
 * The player of the app's game; leaving it returns to MainActivity.
 */
public class PlayActivity extends PlayGameActivity {

	@Override
	protected void nextGame() {
		onGameNext();
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		return MainActivity.class;
	}
}
