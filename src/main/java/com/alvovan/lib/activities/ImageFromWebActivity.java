/*
 * Lets the user search images by keyword and pick one. A key from the starting intent, or the
 * keyboard's search or done action, calls search(). search() fetches the result URLs off the main
 * thread and fills the grid. A tap on a cell passes that cell's URL to download(), which saves the
 * bytes in the cache folder and finishes with the file URI. Both tasks fetch through read() and
 * show the shared progress bar until they end.
 */
package com.alvovan.lib.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alvovan.lib.R;
import com.alvovan.lib.artist.StickerGridFragment;
import com.alvovan.lib.server.common.ServerUrls;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Image search of the server: GET SERVER_BASE_URL + "images/search?q=" + key answers a JSON array
 * of {"url": ...}. The results are shown in a grid; the chosen image is downloaded to a file and
 * its URI goes back as RESULT_OK in the String extra "data".
 */
public class ImageFromWebActivity extends Activity {

	private static final String TAG = "ImageFromWebActivity";
	/**
	 * Optional starting key; when it holds more than blanks, onCreate runs the search at once.
	 */
	public static final String EXTRA_SEARCH_KEY = "ARTIST_SEARCH_KEY";
	public static final String EXTRA_DATA = "data";

	/**
	 * Gson target for one element of the answer; only url is read, and other JSON fields are
	 * ignored.
	 */
	private static class SearchResult {
		String url;
	}

	private EditText mSearchEditText;
	private View mProgressBar;
	private GridView mGridView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_search_layout);
		mSearchEditText = (EditText) findViewById(R.id.search_edit_text);
		mProgressBar = findViewById(R.id.search_progress_bar);
		mGridView = (GridView) findViewById(R.id.gridview);

		mSearchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Both keyboard actions start a search; returning true consumes the action, and
				// any other action goes on to the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE) {
					search(v.getText().toString());
					return true;
				}
				return false;
			}
		});
		mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter's items are the URL strings set in search(), so the item is the
				// image to fetch.
				download((String) parent.getItemAtPosition(position));
			}
		});

		String key = getIntent().getStringExtra(EXTRA_SEARCH_KEY);
		if (key != null && key.trim().length() > 0) {
			mSearchEditText.setText(key);
			search(key);
		}
	}

	private void search(final String key) {
		// Blank keys do nothing, so the progress bar is not shown for an empty search.
		if (key.trim().length() == 0) {
			return;
		}
		mProgressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground(Void... params) {
				try {
					// The key is trimmed and form-encoded, so "red cat " becomes q=red+cat.
					String url = ServerUrls.SERVER_BASE_URL + "images/search?q=" + URLEncoder.encode(key.trim(), "UTF-8");
					String json = new String(read(url), "UTF-8");
					// An empty array gives an empty grid; any failure to fetch or parse falls into
					// the catch and yields null.
					SearchResult[] results = new Gson().fromJson(json, SearchResult[].class);
					String[] urls = new String[results.length];
					for (int i = 0; i < results.length; i++) {
						urls[i] = results[i].url;
					}
					return urls;
				} catch (Exception e) {
					Log.e(TAG, "Image search failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(String[] urls) {
				mProgressBar.setVisibility(View.GONE);
				// Null is the failure signal from doInBackground; the grid keeps what it showed
				// before.
				if (urls == null) {
					Toast.makeText(ImageFromWebActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
					return;
				}
				// Resource 0 is never inflated, since getView builds its own cells; the ArrayList
				// copy gives the adapter a resizable list, which Arrays.asList alone is not.
				mGridView.setAdapter(new ArrayAdapter<String>(ImageFromWebActivity.this, 0, new ArrayList<String>(Arrays.asList(urls))) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						View cell = convertView;
						if (cell == null) {
							// The layout's root is cast to ImageView below, so it has to be one.
							cell = LayoutInflater.from(getContext()).inflate(R.layout.item_grid_image, parent, false);
						}
						StickerGridFragment.loadImage((ImageView) cell, getItem(position));
						return cell;
					}
				});
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Saves the image in the cache folder and returns its file URI to the caller.
	 */
	private void download(final String url) {
		mProgressBar.setVisibility(View.VISIBLE);
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... params) {
				try {
					// The time in milliseconds keeps the names of successive downloads apart.
					File file = new File(getCacheDir(), "web_image_" + System.currentTimeMillis());
					OutputStream out = new FileOutputStream(file);
					try {
						out.write(read(url));
					} finally {
						// Closed even when read() throws, before the exception reaches the catch.
						out.close();
					}
					return file;
				} catch (IOException e) {
					Log.e(TAG, "Can't download " + url, e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(File file) {
				mProgressBar.setVisibility(View.GONE);
				if (file == null) {
					Toast.makeText(ImageFromWebActivity.this, R.string.connectionError, Toast.LENGTH_LONG).show();
					return;
				}
				Intent result = new Intent();
				result.putExtra(EXTRA_DATA, Uri.fromFile(file).toString());
				setResult(RESULT_OK, result);
				finish();
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private static byte[] read(String url) throws IOException {
		// The whole body is held in memory; an HTTP error status makes getInputStream throw
		// IOException, which both callers turn into a toast.
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int count;
			// read() returns -1 at the end of the stream; each chunk of up to 8192 bytes is
			// appended in order.
			while ((count = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, count);
			}
			in.close();
			return bytes.toByteArray();
		} finally {
			// Runs whether reading succeeded or threw.
			connection.disconnect();
		}
	}
}
