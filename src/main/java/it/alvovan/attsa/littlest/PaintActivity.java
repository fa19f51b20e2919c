package it.alvovan.attsa.littlest;

import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.activities.BaseActivity;
import com.alvovan.lib.activities.BaseMainActivity;

/**
 * The app's artist screen: a finished picture of a new game goes to the creator.
 */
public class PaintActivity extends ArtistActivity {

	@Override
	protected Class<? extends BaseActivity> getGameCreatorActivityClass() {
		return CreatorActivity.class;
	}

	@Override
	protected Class<? extends BaseMainActivity> getMainActivityClass() {
		return MainActivity.class;
	}
}
