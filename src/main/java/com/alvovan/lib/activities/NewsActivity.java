package com.alvovan.lib.activities;

import android.os.Bundle;

import com.alvovan.lib.R;
import com.alvovan.lib.common.Params;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.popups.NewsPopup;

/**
 * A screen that shows the news popup when it is started with Params.SHOW_NEWS_KEY set to true and
 * a Params.NEWS_URL, unless shouldShowNews() returns false.
 */
public abstract class NewsActivity extends BaseActivity {

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Runs after the subclass onCreate, so parentView() already holds the screen's root.
		final Bundle args = getIntent().getExtras();
		if (shouldShowNews() && args != null && args.getBoolean(Params.SHOW_NEWS_KEY, false)) {
			final String newsUrl = args.getString(Params.NEWS_URL);
			if (newsUrl != null) {
				showNews(newsUrl);
			}
		}
	}

	protected boolean shouldShowNews() {
		return true;
	}

	/**
	 * The popup covers the whole root and removes itself from it when it disappears.
	 */
	private void showNews(final String url) {
		final NewsPopup popup = new NewsPopup(this, null);
		popup.prepare();
		Utils.setTypefaceToAllObject(popup, boldTypeface);
		popup.addTo(parentView());
		popup.setHeading(getString(R.string.news));
		popup.showWithURL(url, this);
	}
}
