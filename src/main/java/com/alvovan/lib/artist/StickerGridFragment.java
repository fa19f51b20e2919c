/*
 * Shows one sticker pack's name and a grid of its sticker images. Each cell's image is fetched
 * through loadImage(), which other screens also use for their grids and lists. A tap reuses the
 * bitmap already shown in the cell to build a StickerImage of the sticker's type. That
 * StickerImage goes to the host activity, which must implement OnStickerAddedListener.
 */
package com.alvovan.lib.artist;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.server.entities.StickerPack;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The stickers of one pack in a grid, their images loaded from the server. A tap on a loaded
 * sticker hands a new StickerImage of the sticker's type to the activity.
 */
public class StickerGridFragment extends Fragment {

	private static final String TAG = "StickerGridFragment";

	private final StickerPack mStickerPack;

	public StickerGridFragment(StickerPack stickerPack) {
		mStickerPack = stickerPack;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sticker_pack_grid_fragment_layout, container, false);
		((TextView) view.findViewById(R.id.item_title)).setText(mStickerPack.getName());

		GridView grid = (GridView) view.findViewById(R.id.stickerPackGridView);
		// Resource 0 is unused, since getView inflates its own cells; positions match
		// mStickerPack.getStickers(), which the click handler reads again.
		grid.setAdapter(new ArrayAdapter<StickerPack.Sticker>(getActivity(), 0, mStickerPack.getStickers()) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View cell = convertView;
				if (cell == null) {
					cell = LayoutInflater.from(getContext()).inflate(R.layout.sticker_pack_grid_item_layout, parent, false);
				}
				loadImage((ImageView) cell.findViewById(R.id.stickerGridItemImageView), getItem(position).getImage());
				return cell;
			}
		});
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View cell, int position, long id) {
				// The bitmap already on screen is reused, so a tap causes no second download.
				Drawable image = ((ImageView) cell.findViewById(R.id.stickerGridItemImageView)).getDrawable();
				if (!(image instanceof BitmapDrawable)) {
					// Not loaded yet.
					return;
				}
				StickerPack.Sticker sticker = mStickerPack.getStickers().get(position);
				// The type decides the sticker's role: 0 makes a movable sticker, any other a
				// background.
				StickerImage stickerImage = new StickerImage(getActivity(), sticker.getType());
				stickerImage.setImageBitmap(((BitmapDrawable) image).getBitmap());
				((OnStickerAddedListener) getActivity()).onStickerImageAdded(stickerImage);
			}
		});
		return view;
	}

	/**
	 * Downloads the image on a worker thread and shows it, unless the view was given another URL
	 * meanwhile (recycled cells).
	 */
	public static void loadImage(final ImageView view, final String url) {
		// A view already tagged with this URL is loading or showing it, so re-binding a recycled
		// cell to the same item starts no new download.
		if (url.equals(view.getTag())) {
			return;
		}
		view.setTag(url);
		// Clearing the old image keeps a recycled cell from showing the previous item's picture
		// while the new one loads.
		view.setImageDrawable(null);
		// The thread pool lets many cells download in parallel instead of one after another on the
		// default serial executor.
		new AsyncTask<Void, Void, Bitmap>() {
			@Override
			protected Bitmap doInBackground(Void... params) {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
					InputStream in = connection.getInputStream();
					try {
						// decodeStream returns null when the bytes are not an image; the finally
						// closes the stream and the connection either way.
						return BitmapFactory.decodeStream(in);
					} finally {
						in.close();
						connection.disconnect();
					}
				} catch (IOException e) {
					Log.e(TAG, "Can't load " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Bitmap bitmap) {
				// The tag check drops the bitmap if the view was rebound to another URL while this
				// download ran.
				if (bitmap != null && url.equals(view.getTag())) {
					view.setImageBitmap(bitmap);
				}
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
