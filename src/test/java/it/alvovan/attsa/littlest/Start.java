package it.alvovan.attsa.littlest;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import com.alvovan.lib.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start command: runs the app in Robolectric as Android starts it. The application comes
 * first (Robolectric creates the manifest's AlvoVanPlayer), then the manifest's launcher; started
 * screens are brought up in turn while the main looper runs, until the start screen has been in
 * front for a while. Writes target/screen.png and prints the activity in front and the texts on
 * screen.
 *
 * <pre>mvn -B test -Dtest=Start</pre>
 */
@RunWith(Start.Host.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class Start {

	/** Screens in front longer than this without reaching the start screen mean a failed start. */
	private static final long START_TIMEOUT_MS = 30000;
	/** How long the start screen runs before the picture is taken (its airplane comes after 5 s). */
	private static final long START_SCREEN_MS = 7000;
	static final long STEP_MS = 50;
	/** Sounds whose length cannot be read play this long. */
	private static final int DEFAULT_SOUND_MS = 1000;

	/**
	 * The host's part before the app exists: the server stand-in runs on 127.0.0.1 and the app's
	 * base URLs point at it.
	 */
	public static class Host extends RobolectricTestRunner {
		public Host(Class<?> testClass) throws InitializationError {
			super(testClass);
			try {
				final StandInServer server = StandInServer.start();
				// The store knows the shipped game under the pk of its metaInfo.plist, the first.
				server.addAlbum("Find the circle", "Find the circle on each page.");
				System.out.println("Server stand-in: " + server.getBaseUrl());
			} catch (IOException e) {
				throw new InitializationError(e);
			}
		}
	}

	/** Screens brought up, the front last. */
	final List<ActivityController<? extends Activity>> screens = new ArrayList<ActivityController<? extends Activity>>();

	@Test
	public void start() throws Exception {
		final Application application = RuntimeEnvironment.getApplication();
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
				return new ShadowMediaPlayer.MediaInfo(soundLength(dataSource), 0);
			}
		});

		final Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
		launch(launcher);

		long waited = 0;
		while (!(front() instanceof MainActivity)) {
			if (waited > START_TIMEOUT_MS) {
				throw new AssertionError("The start screen did not come; in front: " + front());
			}
			step(application);
			waited += STEP_MS;
		}
		for (long t = 0; t < START_SCREEN_MS; t += STEP_MS) {
			step(application);
		}

		final Activity front = front();
		final View decor = front.getWindow().getDecorView();
		final File picture = new File("target/screen.png");
		picture.getParentFile().mkdirs();
		final Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		final FileOutputStream out = new FileOutputStream(picture);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		System.out.println("Activity in front: " + front.getClass().getName());
		System.out.println("Texts on screen:");
		printTexts(decor);
		if (ShadowToast.getTextOfLatestToast() != null) {
			System.out.println("Last toast: " + ShadowToast.getTextOfLatestToast());
		}
		System.out.println("Screen picture: " + picture.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
	}

	/** Runs the main looper for one step, then brings up started screens and drops finished ones. */
	void step(Application application) throws Exception {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
		// Background work (AsyncTasks, Volley, loaders) runs on real threads.
		Thread.sleep(2);
		Intent started;
		while ((started = shadowOf(application).getNextStartedActivity()) != null) {
			launch(started);
		}
		for (ActivityController<? extends Activity> screen : new ArrayList<ActivityController<? extends Activity>>(screens)) {
			if (screen.get().isFinishing()) {
				final boolean wasFront = screen == screens.get(screens.size() - 1);
				if (wasFront) {
					screen.pause().stop();
				}
				screen.destroy();
				screens.remove(screen);
				if (wasFront && !screens.isEmpty()) {
					screens.get(screens.size() - 1).restart().resume().postResume();
				}
			}
		}
	}

	/** The screen in front goes to the background, and the intent's screen comes up on top. */
	@SuppressWarnings("unchecked")
	void launch(Intent intent) throws Exception {
		final Class<? extends Activity> screenClass = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		if (!screens.isEmpty()) {
			screens.get(screens.size() - 1).pause().stop();
		}
		screens.add(Robolectric.buildActivity(screenClass, intent).setup());
	}

	Activity front() {
		return screens.isEmpty() ? null : screens.get(screens.size() - 1).get();
	}

	/** A WAV file plays for its length; any other source for DEFAULT_SOUND_MS. */
	private static int soundLength(DataSource dataSource) {
		final String source = ReflectionHelpers.getField(dataSource, "dataSource");
		final File file = new File(source);
		if (file.isFile()) {
			try {
				final AudioFileFormat format = AudioSystem.getAudioFileFormat(file);
				return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
			} catch (Exception e) {
				return DEFAULT_SOUND_MS;
			}
		}
		return DEFAULT_SOUND_MS;
	}

	private static void printTexts(View view) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			final CharSequence text = ((TextView) view).getText();
			if (text != null && text.length() > 0) {
				System.out.println("  " + view.getClass().getSimpleName() + ": " + text);
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
