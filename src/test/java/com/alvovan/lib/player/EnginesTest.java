package com.alvovan.lib.player;

import static com.alvovan.lib.repository.GameFolders.activity;
import static com.alvovan.lib.repository.GameFolders.file;
import static com.alvovan.lib.repository.GameFolders.map;
import static com.alvovan.lib.repository.GameFolders.page;
import static com.alvovan.lib.repository.GameFolders.shape;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.GameFolders;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.SettingsWrapper;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.ShapeState;
import com.alvovan.lib.server.StandInRunner;
import com.alvovan.lib.server.StandInServer;
import com.alvovan.lib.views.PlayGameView;
import com.alvovan.lib.views.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import it.alvovan.attsa.littlest.PlayActivity;

/**
 * The reading, puzzle, soundboard and video pages, each played from the play screen as
 * BaseMainActivity.goPlay starts it, and the rules they rest on.
 */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class EnginesTest {

    private Application app;
    private File game;
    private ActivityController<PlayActivity> screen;
    /** Whether the app's clock keeps to real time. */
    private boolean realTime;

    @Rule
    public final TestName name = new TestName();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SettingsWrapper.init(app);
        game = new File(SettingsWrapper.DESTINATION_FOLDER, name.getMethodName());
        realTime = false;
        // Videos play for 6 s, the music (64 bytes) for 10 min, as its looping in ShadowMediaPlayer
        // doubles its events each round, everything else for 1 s. Sounds opened from a
        // descriptor are known by its length in bytes and their offset in it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(
                source(dataSource).contains("/video/") ? 6000 : source(dataSource).equals("bytes:64@0") ? 600000 : 1000, 0));
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            try {
                return "bytes:" + new FileInputStream(fd).getChannel().size() + "@" + offset;
            } catch (IOException e) {
                return "bytes:?@" + offset;
            }
        });
    }

    @After
    public void tearDown() {
        if (screen != null) {
            screen.pause().stop().destroy();
        }
    }

    /**
     * The recording plays; with "advance" on the page waits for one tap anywhere, with it off the
     * game goes on when the recording ends. The pages menu says "Reading".
     */
    @Test
    public void readingPage() throws Exception {
        play(page(game, 0, "R", activity("photo0", map("advance", true), file(game, "photo0/activity0/a.aac"))),
                page(game, 1, "R", activity("photo1", map("advance", false), file(game, "photo1/activity0/a.aac"))));
        runUntil(() -> pageText().equals("1/2") && player().isVoicePlaying());
        ListView pages = ReflectionHelpers.getField(screen.get(), "pagesListView");
        View row = pages.getAdapter().getView(0, null, pages);
        assertEquals("Reading", ((TextView) row.findViewById(R.id.question_text_view)).getText().toString());

        runUntil(() -> !player().isVoicePlaying());
        runFor(3000);
        assertEquals("1/2", pageText());
        tap(screen.get().playGameFrameLayout(), 500, 400);
        runUntil(() -> pageText().equals("2/2") && player().isVoicePlaying());
        runUntil(() -> screen.get().popupShown());
    }

    /**
     * Pieces cut from the picture start away from their spots; one dropped away returns and costs
     * a star, one dropped near its spot snaps; the last plays the good-answer sound and the
     * completion zoom, and the game goes on and ends with the puzzle's score.
     */
    @Test
    public void puzzlePage() throws Exception {
        play(page(game, 0, "P", activity("photo0", map("funMode", false, "showShape", false, "ShapePuzzleTheme", "Flat"),
                file(game, "photo0/activity0/a.aac"),
                shape(game, "photo0/a", 0, 100, 100, 100, file(game, "photo0/a.aac"), map("originTransform", "[1,0,0,1,300,200]")),
                shape(game, "photo0/b", 1, 600, 400, 100, file(game, "photo0/b.aac"), map("originTransform", "[1,0,0,1,-400,-300]")))),
                page(game, 1, "R", activity("photo1", map(), file(game, "photo1/activity0/a.aac"))));
        runUntil(() -> pageText().equals("1/2") && shapes() != null && player().isVoicePlaying());
        final List<ShapeState> pieces = shapes();
        ShapeState a = pieces.get(0);
        ShapeState b = pieces.get(1);
        // The left half of the picture is red, the right half blue.
        assertEquals(Color.RED, a.getShapeBitmap().getPixel(50, 50));
        assertEquals(Color.BLUE, b.getShapeBitmap().getPixel(50, 50));
        assertEquals(a.getShapeSpotBitmap().getWidth(), a.getShapeBitmap().getWidth());
        assertEquals("a flat spot", 140, Color.alpha(a.getShapeSpotBitmap().getPixel(50, 50)));
        assertTranslate(a, 300, 200);
        runFor(2000);
        assertEquals("the puzzle waits after its recording", "1/2", pageText());

        drag(150 + 300, 150 + 200, 150 + 60, 150 + 30);
        runFor(1500);
        assertTranslate(a, 300, 200);
        assertFalse(a.isAnswered());
        drag(150 + 300, 150 + 200, 150 + 50, 150 - 20);
        runFor(500);
        assertTranslate(a, 0, 0);
        assertTrue(a.isAnswered());
        assertEquals("1/2", pageText());

        drag(650 - 400, 450 - 300, 650, 450);
        runUntil(() -> ReflectionHelpers.getField(state(), "animationHandler") != null);
        MediaPlayer sound = ReflectionHelpers.getField(ReflectionHelpers.getField(player(), "audioPuzzleUtils"), "player");
        long goodAnswer = app.getAssets().openFd("sounds/good_answer.wav").getStartOffset();
        assertTrue(source(shadowOf(sound).getDataSource()).endsWith("@" + goodAnswer));
        runUntil(() -> pageText().equals("2/2"));
        runUntil(() -> screen.get().popupShown());
        assertEquals("2", ((TextView) screen.get().findViewById(R.id.resultTextView)).getText().toString());
    }

    /**
     * Fun mode leaves a piece where it is dropped; "showShape" shows each piece on its spot before
     * it goes to its place; "ShapePuzzleTheme" 3D gives deeper spots.
     */
    @Test
    public void puzzleFunModeAndHelp() throws Exception {
        play(page(game, 0, "P", activity("photo0", map("funMode", true, "showShape", true, "ShapePuzzleTheme", "3D"), null,
                shape(game, "photo0/a", 0, 100, 100, 100, file(game, "photo0/a.aac"), map("originTransform", "[1,0,0,1,300,200]")))));
        runUntil(() -> shapes() != null);
        ShapeState a = shapes().get(0);
        assertEquals("a deeper 3D spot", 170, Color.alpha(a.getShapeSpotBitmap().getPixel(50, 50)));
        runFor(300);
        assertTranslate(a, 0, 0);
        runFor(2000);
        assertTranslate(a, 300, 200);

        drag(150 + 300, 150 + 200, 150 + 100, 150 + 100);
        runFor(1500);
        assertTranslate(a, 100, 100);
        assertFalse(a.isAnswered());
    }

    /**
     * A piece with no stored place starts on its spot; dragged away and dropped, it goes back.
     */
    @Test
    public void puzzlePieceWithoutPlace() throws Exception {
        play(page(game, 0, "P", activity("photo0", map("funMode", false, "showShape", false), null,
                shape(game, "photo0/a", 0, 100, 100, 100, file(game, "photo0/a.aac"), map()))));
        runUntil(() -> shapes() != null);
        ShapeState a = shapes().get(0);
        runFor(300);
        drag(150, 150, 350, 350);
        runFor(1500);
        assertTranslate(a, 0, 0);
    }

    /**
     * Idle, the shapes are highlighted; a tap plays a shape's sound and highlights it, two at once
     * in sound fun mode; a shape linked to a page goes there.
     */
    @Test
    public void soundboardPage() throws Exception {
        play(page(game, 0, "A", activity("photo0", map(), null,
                shape(game, "photo0/a", 0, 100, 100, 100, file(game, "photo0/a.aac"), map()),
                shape(game, "photo0/b", 1, 600, 400, 100, file(game, "photo0/b.aac"), map()),
                shape(game, "photo0/c", 2, 600, 100, 100, file(game, "photo0/c.aac"), map("linkToPage", 2)))),
                page(game, 1, "R", activity("photo1", map(), file(game, "photo1/activity0/a.aac"))),
                page(game, 2, "R", activity("photo2", map(), file(game, "photo2/activity0/a.aac"))));
        runUntil(() -> shapes() != null && highlighted().size() == 3);
        runFor(1500);
        assertEquals(0, highlighted().size());
        final SoundPool sounds = ReflectionHelpers.getField(state(), "soundPool");

        List<ShapeState> shapes = shapes();
        tapPicture(150, 150);
        assertTrue(shadowOf((SoundPool) ReflectionHelpers.getField(state(), "soundPool")).wasPathPlayed(game + "/photo0/a.aac"));
        runFor(300);
        tapPicture(650, 450);
        assertEquals(2, highlighted().size());
        assertTrue(highlighted().contains(shapes.get(0).getSound1ID()));
        assertEquals("1/3", pageText());

        tapPicture(650, 150);
        runUntil(() -> pageText().equals("3/3"));
        // The next page's sounds take the place of this page's, which are released (state 0).
        runUntil(() -> ReflectionHelpers.getField(state(), "soundPool") != sounds);
        assertEquals(0, (int) ReflectionHelpers.getField(sounds, "mState"));
    }

    /**
     * Shapes of a reading page play one at a time; links below 0 or past the last page are
     * ignored, a link to a page goes there.
     */
    @Test
    public void shapeLinks() throws Exception {
        play(page(game, 0, "R", activity("photo0", map(), null,
                shape(game, "photo0/a", 0, 100, 100, 100, file(game, "photo0/a.aac"), map("linkToPage", -5)),
                shape(game, "photo0/b", 1, 600, 400, 100, file(game, "photo0/b.aac"), map("linkToPage", 3)),
                shape(game, "photo0/c", 2, 600, 100, 100, file(game, "photo0/c.aac"), map("linkToPage", 1)))),
                page(game, 1, "R", activity("photo1", map(), file(game, "photo1/activity0/a.aac"))),
                page(game, 2, "R", activity("photo2", map(), file(game, "photo2/activity0/a.aac"))));
        runUntil(() -> shapes() != null && highlighted().size() == 3);
        runFor(1500);
        List<ShapeState> shapes = shapes();
        tapPicture(150, 150);
        runFor(300);
        tapPicture(650, 450);
        assertEquals(1, highlighted().size());
        assertTrue(highlighted().contains(shapes.get(1).getSound1ID()));
        runFor(1000);
        assertEquals("1/3", pageText());

        tapPicture(650, 150);
        runUntil(() -> pageText().equals("2/3"));
    }

    /**
     * The video's stream URL comes from the video-info service; it plays within its time frame
     * and affine transform with the music muted, then the game goes on.
     */
    @Test
    public void videoPage() throws Exception {
        StandInServer.start().addVideo("clip1");
        new File(game, "music").mkdirs();
        Files.write(new File(game, "music/song.aac").toPath(), new byte[64]);
        play(page(game, 0, "V", activity("photo0", map("videoURL", "https://www.youtube.com/watch?v=clip1",
                "videoStart", 3.0, "videoEnd", 5.0, "originTransform", "[1,0,0,1,10,20]"), null)),
                page(game, 1, "R", activity("photo1", map(), file(game, "photo1/activity0/a.aac"))));
        MediaPlayer video = playVideo();
        assertTrue(source(shadowOf(video).getDataSource()).contains("/video/stream/clip1.mp4"));
        assertEquals(1000, shadowOf(video).getCurrentPositionRaw(), 100);
        final MediaPlayer music = ReflectionHelpers.getField(ReflectionHelpers.getField(player(), "backgroundMusicPlayer"), "player");
        assertEquals(0f, shadowOf(music).getLeftVolume(), 0);
        float scale = ((PlayGameView) screen.get().findViewById(R.id.background_player_layout)).getPathScale();
        assertArrayEquals(new Double[] {1.0 * scale, 0.0, 0.0, 1.0 * scale, 10.0 * scale, 20.0 * scale},
                ((VideoView) screen.get().findViewById(R.id.videoview)).affineTransform);

        runUntil(() -> pageText().equals("2/2"));
        assertEquals(5000, shadowOf(video).getCurrentPositionRaw(), 300);
        assertFalse(video.isPlaying());
        runUntil(() -> shadowOf(music).getLeftVolume() > 0);
    }

    /**
     * A video the service doesn't know ends in a toast and the game goes on; without a time frame
     * the whole video plays.
     */
    @Test
    public void videoRules() throws Exception {
        StandInServer.start().addVideo("clip2");
        play(page(game, 0, "V", activity("photo0", map("videoURL", "https://youtu.be/nosuch"), null)),
                page(game, 1, "V", activity("photo1", map("videoURL", "clip2"), null)),
                page(game, 2, "R", activity("photo2", map(), file(game, "photo2/activity0/a.aac"))));
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(app.getString(R.string.cant_play_video), ShadowToast.getTextOfLatestToast());
        runUntil(() -> pageText().equals("2/3"));

        MediaPlayer video = playVideo();
        assertEquals(0, shadowOf(video).getCurrentPositionRaw(), 100);
        runFor(5000);
        assertEquals("2/3", pageText());
        runUntil(() -> pageText().equals("3/3"));
        assertEquals(6000, shadowOf(video).getCurrentPositionRaw(), 300);
    }

    /** The user leaves while the video's stream URL is resolved; the video is there on the return. */
    @Test
    public void videoResolvedWhileAway() throws Exception {
        StandInServer server = StandInServer.start();
        server.addVideo("clip3");
        int requests = server.getRequestLog().size();
        play(page(game, 0, "V", activity("photo0", map("videoURL", "clip3"), null)));
        runUntil(() -> server.getRequestLog().lastIndexOf("GET /video/info") >= requests);
        screen.pause().stop();
        runUntil(() -> ReflectionHelpers.getField(screen.get(), "videoFragment") != null);
        screen.restart().resume();
        assertTrue(texture() != null);
    }

    /** When the video has played, its view leaves the screen and gives its surface back. */
    @Test
    public void videoSurfaceReleased() throws Exception {
        StandInServer.start().addVideo("clip4");
        play(page(game, 0, "V", activity("photo0", map("videoURL", "clip4", "videoEnd", 1.0), null)),
                page(game, 1, "R", activity("photo1", map(), file(game, "photo1/activity0/a.aac"))));
        runUntil(() -> texture() != null && texture().getSurfaceTextureListener() != null);
        final boolean[] released = {false};
        SurfaceTexture surface = new SurfaceTexture(false) {
            @Override
            public void release() {
                released[0] = true;
                super.release();
            }
        };
        texture().setSurfaceTexture(surface);
        texture().getSurfaceTextureListener().onSurfaceTextureAvailable(surface, 640, 360);
        realTime = true;
        runUntil(() -> texture() == null);
        assertTrue(released[0]);
    }

    @SafeVarargs
    private final void play(Map<String, Object>... pages) throws Exception {
        String path = GameFolders.writeGame(game.getName(), pages);
        final Game loaded = Repository.getInstance().getItem(path);
        loaded.prepareAsync(true);
        GameFolders.await(() -> loaded.isLoaded() && loaded.getAlbum().isLoaded());
        Intent intent = new Intent(app, PlayActivity.class).putExtra(PlayGameActivity.GAME_PATH, path);
        screen = Robolectric.buildActivity(PlayActivity.class, intent).setup();
    }

    /**
     * Waits for the video fragment, gives its view a surface as the display would, and waits
     * until the video plays.
     */
    private MediaPlayer playVideo() throws Exception {
        runUntil(() -> texture() != null && texture().getSurfaceTextureListener() != null);
        TextureView texture = texture();
        texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 640, 360);
        final MediaPlayer video = ReflectionHelpers.getField(texture, "mMediaPlayer");
        // The fragment follows the video's position on a thread of its own, in real time.
        realTime = true;
        runUntil(video::isPlaying);
        return video;
    }

    private TextureView texture() {
        ViewGroup videoView = (ViewGroup) screen.get().findViewById(R.id.videoview);
        return videoView == null ? null : (TextureView) videoView.getChildAt(0);
    }

    private GamePlayer player() {
        return ReflectionHelpers.getField(screen.get(), "gamePlayer");
    }

    private String pageText() {
        return ((TextView) screen.get().findViewById(R.id.page_text_view)).getText().toString();
    }

    private PlayGameView gameView() {
        return (PlayGameView) screen.get().findViewById(R.id.background_player_layout);
    }

    private Object state() {
        return ReflectionHelpers.getField(gameView(), "graphicsState");
    }

    private List<ShapeState> shapes() {
        List<ShapeState> shapes = ReflectionHelpers.getField(state(), "mShapes");
        return shapes == null || shapes.isEmpty() ? null : shapes;
    }

    /** The sound ids of the shapes highlighted now. */
    @SuppressWarnings("unchecked")
    private java.util.Set<Integer> highlighted() {
        return ((Map<Integer, ?>) ReflectionHelpers.getField(state(), "mShapeDrawers")).keySet();
    }

    private static void assertTranslate(ShapeState shape, double x, double y) {
        assertEquals(x, shape.getTranslate()[0], 1);
        assertEquals(y, shape.getTranslate()[1], 1);
    }

    private static String source(DataSource dataSource) {
        return String.valueOf((Object) ReflectionHelpers.getField(dataSource, "dataSource"));
    }

    private void tapPicture(float x, float y) {
        float scale = gameView().getPathScale();
        tap(gameView(), x * scale, y * scale);
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Drags on the game view from one point to another, both in picture points. */
    private void drag(float fromX, float fromY, float toX, float toY) {
        PlayGameView view = gameView();
        float scale = view.getPathScale();
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX * scale, fromY * scale, 0));
        for (int i = 1; i <= 4; i++) {
            float x = fromX + (toX - fromX) * i / 4;
            float y = fromY + (toY - fromY) * i / 4;
            view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20 * i, MotionEvent.ACTION_MOVE, x * scale, y * scale, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX * scale, toY * scale, 0));
    }

    /** Runs the app for the given time: the main looper with its clock, and worker threads. */
    private void runFor(long millis) throws Exception {
        for (long t = 0; t < millis; t += 16) {
            step();
        }
    }

    /** Runs the app until the condition holds, 20 s of app time at most. */
    private void runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 1250; i++) {
            if (condition.call()) {
                return;
            }
            step();
        }
        fail("timed out");
    }

    private void step() throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        Thread.sleep(realTime ? 16 : 1);
    }
}
