/*
 * Lists the server's sticker packs with name and icon and opens a pack's grid on tap. onCreateView
 * requests the list from ContentManager every time the view is built. On success the answer fills
 * the list. On either kind of failure loadingFailed() hides the progress, shows a toast and tells
 * the StickerLoaderListener. Both paths first check that the fragment is still attached.
 */
package com.alvovan.lib.artist;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.alvovan.lib.R;
import com.alvovan.lib.activities.ArtistActivity;
import com.alvovan.lib.listeners.StickerLoaderListener;
import com.alvovan.lib.managers.ContentManager;
import com.alvovan.lib.server.entities.StickerPack;
import com.alvovan.lib.server.listeners.RequestListener;

import java.util.ArrayList;

/**
 * The sticker packs of the server in a list; a tap opens the pack's grid. A failed load is
 * reported to the StickerLoaderListener after a toast.
 */
public class StickerListFragment extends Fragment {

	private static final String TAG = "StickerListFragment";

	private final StickerLoaderListener mStickerLoaderListener;
	private View mProgressBar;
	private ListView mListView;

	public StickerListFragment(StickerLoaderListener stickerLoaderListener) {
		mStickerLoaderListener = stickerLoaderListener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sticker_packs_fragment_layout, container, false);
		mProgressBar = view.findViewById(R.id.stickerPackProgressBar);
		mListView = (ListView) view.findViewById(R.id.stickerPackList);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				// The adapter's items are the packs of the loaded list; the host must be an
				// ArtistActivity, which shows the new grid fragment.
				StickerPack pack = (StickerPack) parent.getItemAtPosition(position);
				((ArtistActivity) getActivity()).showStickerGridFragment(new StickerGridFragment(pack));
			}
		});
		// Called after the views are found, since the callbacks use mProgressBar and mListView.
		loadStickerPacks();
		return view;
	}

	private void loadStickerPacks() {
		mProgressBar.setVisibility(View.VISIBLE);
		ContentManager.getInstance().getStickerPackList(new RequestListener() {
			@SuppressWarnings("unchecked")
			@Override
			public void onRequestSucceed(Object data) {
				// The answer can arrive after the fragment has left its activity; then there is no
				// context for the adapter, and nothing is changed.
				if (getActivity() == null) {
					return;
				}
				mProgressBar.setVisibility(View.GONE);
				// The data is cast to the ArrayList of StickerPack that ContentManager delivers;
				// any other type would throw ClassCastException here.
				mListView.setAdapter(new ArrayAdapter<StickerPack>(getActivity(), 0, (ArrayList<StickerPack>) data) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View row = convertView;
						if (row == null) {
							row = LayoutInflater.from(getContext()).inflate(R.layout.sticker_pack_item_layout, parent, false);
						}
						StickerPack pack = getItem(position);
						((TextView) row.findViewById(R.id.item_title)).setText(pack.getName());
						// Shares the grid's loader, so a row re-bound to the same pack keeps its
						// icon without a new download.
						StickerGridFragment.loadImage((ImageView) row.findViewById(R.id.stickerPackImageView), pack.getIcon());
						return row;
					}
				});
			}

			@Override
			public void onRequestFailed(String errorMessage) {
				Log.e(TAG, "Sticker packs: " + errorMessage);
				// Failures reported through this listener method show serverError; Volley errors
				// below show connectionError instead.
				loadingFailed(R.string.serverError);
			}

			@Override
			public void onRequestGetsVolleyError(VolleyError error) {
				Log.e(TAG, "Sticker packs: " + error.getMessage());
				loadingFailed(R.string.connectionError);
			}
		});
	}

	private void loadingFailed(int messageId) {
		if (getActivity() == null) {
			return;
		}
		// The toast comes before the listener is told; none of this runs once the fragment is
		// detached.
		mProgressBar.setVisibility(View.GONE);
		Toast.makeText(getActivity(), messageId, Toast.LENGTH_LONG).show();
		mStickerLoaderListener.onLoadingError();
	}
}
