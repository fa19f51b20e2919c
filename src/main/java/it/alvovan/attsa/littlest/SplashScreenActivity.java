package it.alvovan.attsa.littlest;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The launcher. Installs the game shipped in assets/game into the games folder on first start,
 * hands it to the application and goes on to the start screen.
 */
public class SplashScreenActivity extends Activity {

	private static final String LOG_TAG = "SplashScreenActivity";

	/** Folder of the shipped game, both under assets and under the games folder. */
	static final String SHIPPED_GAME = "game";
	static final String ALBUM_FILE = "albumModal.plist";

	/** The splash stays at least this long, in ms. */
	private static final int SPLASH_DURATION = 1500;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash_screen_activity);

		final long shownAt = SystemClock.uptimeMillis();
		new AsyncTask<Void, Void, Game>() {
			@Override
			protected Game doInBackground(Void... params) {
				return installShippedGame();
			}

			@Override
			protected void onPostExecute(Game game) {
				// The start screen shares the game's name, so it loads during the splash.
				game.prepareAsync();
				AlvoVanPlayer.getInstance().setGame(game);
				findViewById(R.id.installingProgressBarLayout).setVisibility(View.INVISIBLE);
				final long left = SPLASH_DURATION - (SystemClock.uptimeMillis() - shownAt);
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						goToStartScreen();
					}
				}, Math.max(0, left));
			}
		}.execute();
	}

	/**
	 * Copies the shipped game unless the games folder already holds it, then returns the
	 * repository's game for that folder.
	 */
	private Game installShippedGame() {
		final File gameFolder = new File(SettingsWrapper.DESTINATION_FOLDER, SHIPPED_GAME);
		final String gamePath = gameFolder.getAbsolutePath();
		if (!new File(gameFolder, ALBUM_FILE).exists()) {
			try {
				copyAsset(SHIPPED_GAME, gameFolder);
				Log.d(LOG_TAG, "SplashScreenActivity installed the game into " + gamePath);
			} catch (IOException e) {
				Log.e(LOG_TAG, "SplashScreenActivity cannot install the game");
				e.printStackTrace();
			}
		}

		return Repository.getInstance().getItem(gamePath);
	}

	/** An asset path with no children is a file; a folder is copied child by child. */
	private void copyAsset(String assetPath, File target) throws IOException {
		final String[] children = getAssets().list(assetPath);
		if (children == null || children.length == 0) {
			target.getParentFile().mkdirs();
			final InputStream in = getAssets().open(assetPath);
			final OutputStream out = new FileOutputStream(target);
			try {
				final byte[] buffer = new byte[8192];
				int read;
				while ((read = in.read(buffer)) != -1) {
					out.write(buffer, 0, read);
				}
			} finally {
				in.close();
				out.close();
			}
		} else {
			target.mkdirs();
			for (String child : children) {
				copyAsset(assetPath + "/" + child, new File(target, child));
			}
		}
	}

	/** Launch extras and a deep link's data go on to the start screen. */
	private void goToStartScreen() {
		final Intent intent = new Intent(this, MainActivity.class);
		if (getIntent().getExtras() != null) {
			intent.putExtras(getIntent().getExtras());
		}
		intent.setData(getIntent().getData());
		startActivity(intent);
		overridePendingTransition(R.anim.fadein, R.anim.splashfadeout);
		finish();
	}
}
