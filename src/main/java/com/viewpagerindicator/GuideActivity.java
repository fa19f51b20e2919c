/*
 * Shows the pictures of one GuideType in a ViewPager, one ImageView per page. The enum comes in as
 * a serializable intent extra. The adapter builds each page on demand and removes it when the
 * pager discards it, and Done finishes the activity.
 */
package com.viewpagerindicator;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.alvovan.lib.R;

/**
 * A guide: its pictures in a pager, swiped through and closed with Done.
 */
public class GuideActivity extends Activity {

	/**
	 * The launching intent must put a GuideType under this key, because the adapter reads
	 * type.pages without a check.
	 */
	public static final String EXTRA_GUIDE_TYPE = "guide_type";

	public enum GuideType {
		TYPE_ARTIST(new int[] { R.drawable.artist_guide_1, R.drawable.artist_guide_2, R.drawable.artist_guide_3 });

		/**
		 * Drawable ids in page order; the length is the page count.
		 */
		private final int[] pages;

		GuideType(int[] pages) {
			this.pages = pages;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.guide_page_layout);

		final GuideType type = (GuideType) getIntent().getSerializableExtra(EXTRA_GUIDE_TYPE);
		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return type.pages.length;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView page = new ImageView(GuideActivity.this);
				page.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// The position indexes pages: TYPE_ARTIST has three, so positions run from 0 to 2.
				page.setImageResource(type.pages[position]);
				container.addView(page);
				return page;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page view itself as its key, so an identity check is
				// enough.
				return view == object;
			}
		});

		findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
