/*
 * Drives CreatorActivity on Robolectric's paused main looper: `open` builds the activity and `run`
 * advances the looper clock in 50 ms steps, so timers, animations and recordings move forward
 * deterministically. `tap`, `tapIn`, `tapPhoto` and `tapQuestion` click a view and then run for a
 * while before the next step. Grid cells are found by walking the view tree for PhotoViewWrapper
 * tags, and the model is read through those tags and through the grid adapter's game. Saved games
 * are checked by loading albumModal.plist from the path returned in the result intent. All helpers
 * act on the `creator` field, which each `open` replaces.
 */
package it.alvovan.attsa.littlest;

import static com.alvovan.lib.repository.GameFolders.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovan.lib.R;
import com.alvovan.lib.activities.BaseMainActivity;
import com.alvovan.lib.activities.GameCreatorActivity;
import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.repository.model.ActivityType;
import com.alvovan.lib.repository.model.BackgroundMusic.MusicFile;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.shelf.GameCreatorGridAdapter.PhotoViewWrapper;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popups.GameFinishedPopup;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import xmlwise.Plist;

/**
 * The creator screen as the app opens it: with the artist's picture (setData), or with
 * GAME_TO_EDIT for a saved game. One test per job of the screen, then the rules they rest on.
 * The microphone is Robolectric's AudioRecord; playback is ShadowMediaPlayer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-xlarge-land-mdpi")
public class CreatorActivityTest {

	/**
	 * The activity from the latest `open`, or from the last loop pass in
	 * aNewGameMayStartOnAnyTrack; every helper reads views and model from it.
	 */
	private CreatorActivity creator;

	@Before
	public void setUp() {
		// Every media source reports a 500 ms duration with no preparation delay, so a started
		// clip ends half a second later.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void photosAreShownAddedDeletedAndMoved() throws Exception {
		// Opening with a picture gives one photo cell and the trailing "Add photo" cell.
		open(withPicture(Color.RED));
		List<PhotoViewWrapper> cells = cells();
		assertEquals(2, cells.size());
		assertNotNull(cells.get(0).imageView.getDrawable());
		assertEquals("Add photo", cells.get(1).textView.getText().toString());
		creator.onBackPressed(); // the new photo's engine popover
		run(1000);

		cells.get(1).imageView.performClick();
		// The add cell starts PaintActivity for a result; returning RESULT_OK with the new
		// picture's URI adds a photo.
		Intent artist = shadowOf(creator).getNextStartedActivityForResult().intent;
		assertEquals(PaintActivity.class.getName(), artist.getComponent().getClassName());
		shadowOf(creator).receiveResult(artist, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(Color.BLUE))));
		run(2000);
		// Closes the engine popover that opened for the second photo.
		creator.onBackPressed();
		run(1000);
		cells = cells();
		assertEquals(3, cells.size());
		Object first = cells.get(0).tag;
		Object second = cells.get(1).tag;

		// long press the first photo and drop it on the second
		cells.get(0).imageView.performLongClick();
		GameCreatorGrid grid = (GameCreatorGrid) creator.findViewById(R.id.movable_grid);
		int[] gridAt = new int[2];
		int[] cellAt = new int[2];
		grid.getLocationInWindow(gridAt);
		cells.get(1).imageView.getLocationInWindow(cellAt);
		// Only ACTION_UP is sent after the long press, and it drops on the second cell. Window
		// coordinates are made grid-local by subtracting the grid's position, then moved 20 px
		// inside the cell.
		grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cellAt[0] - gridAt[0] + 20, cellAt[1] - gridAt[1] + 20));
		run(500);
		cells = cells();
		// The dropped photo and its target have swapped places.
		assertEquals(second, cells.get(0).tag);
		assertEquals(first, cells.get(1).tag);

		// In edit mode, photo cells show a delete view but the add cell, now at index 2, does not.
		tap(R.id.edit_button);
		assertEquals(View.VISIBLE, cells.get(0).deleteView.getVisibility());
		assertEquals(View.GONE, cells.get(2).deleteView.getVisibility());
		cells.get(0).deleteView.performClick();
		run(500);
		cells = cells();
		assertEquals(2, cells.size());
		// Deleting the cell at index 0, which is the second photo after the swap, leaves the first
		// photo as the only photo.
		assertEquals(first, cells.get(0).tag);
	}

	@Test
	public void enginePopoverAddsQuestionReadingOrPuzzle() throws Exception {
		open(withPicture(Color.RED));
		// the new photo is selected at once: it has no action yet
		tapIn(popover(), R.id.question_view);
		assertShown(R.id.question_audio_layout);
		assertEquals(View.VISIBLE, creator.findViewById(R.id.question_audio_record_sublayout).getVisibility());
		tap(R.id.back_question_button);

		// `addPhoto` ends with the new photo's engine popover open, so the popover is tapped
		// straight away.
		addPhoto(Color.GREEN);
		tapIn(popover(), R.id.reading_view);
		assertShown(R.id.reading_layout);
		tap(R.id.back_reading_button);

		addPhoto(Color.BLUE);
		tapIn(popover(), R.id.puzzle_view);
		assertShown(R.id.puzzle_layout);
		tap(R.id.back_puzzle_button);

		// a photo with a question opens its question list
		tapPhoto(0);
		tapIn(popover(), R.id.question_view);
		// Records a question and then leaves both the trace panel and the question panel without
		// tracing; the question is still kept.
		recordQuestion();
		tap(R.id.back_trace_image_view);
		tap(R.id.back_question_button);
		assertShown(R.id.photo_side_layout);
		tap(R.id.photo_done_button);
		tapPhoto(0);
		// A photo that already has a question opens its side panel directly with no engine
		// popover, and its list holds the one question.
		assertNull(popover());
		assertShown(R.id.photo_side_layout);
		assertEquals(1, questionList().getCount());
	}

	@Test
	public void questionClipsAreRecordedAndPlayed() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.question_view);
		TextView timer = (TextView) creator.findViewById(R.id.record_question_timer_label);
		// The tap runs for 0 ms so the timer is read from the start; each later run of 1000 ms
		// adds one second to the label.
		tap(R.id.record_question_button, 0);
		run(1000);
		assertEquals("Stop 00:01", timer.getText().toString());
		run(1000);
		assertEquals("Stop 00:02", timer.getText().toString());
		tap(R.id.record_question_button);
		assertTrue(new File(question().getQuestionsRecordingPath()).length() > 44);
		// Stopping the first clip moves on to the trace panel.
		assertShown(R.id.trace_answer_side_layout); // the first clip leads on to the trace

		traceShape();
		tap(R.id.trace_done_text_view);
		tapQuestion(0);
		assertEquals(View.VISIBLE, creator.findViewById(R.id.question_audio_recorded_sublayout).getVisibility());
		// The answer play button stays disabled until an answer clip exists.
		assertFalse(creator.findViewById(R.id.full_play_answer_button).isEnabled());
		// Records the answer clip and then the wrong-answer clip, each for 1.1 seconds before
		// stopping.
		for (int record : new int[] {R.id.full_record_answer_button, R.id.full_record_wrong_button}) {
			tap(record, 1100);
			tap(record);
		}
		assertTrue(new File(question().getAnswerRecordingPath()).length() > 44);
		assertTrue(new File(question().getWrongRecordingPath()).length() > 44);

		// played back: the play button shows stop until the clip ends
		ImageView play = (ImageView) creator.findViewById(R.id.full_play_answer_button);
		assertTrue(play.isEnabled());
		play.performClick();
		run(200);
		// After 200 ms the button shows the stop icon. One second later the 500 ms clip set up in
		// setUp has ended, and the play glyph is back.
		assertEquals(R.drawable.stop_blue, shadowOf(play.getDrawable()).getCreatedFromResId());
		run(1000);
		assertEquals(R.drawable.play_glyph, shadowOf(play.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void traceSavesTheAnswerShape() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.question_view);
		recordQuestion();
		View done = creator.findViewById(R.id.trace_done_text_view);
		// Done stays disabled until a shape has been traced.
		assertFalse(done.isEnabled());
		traceShape();
		assertTrue(done.isEnabled());
		tap(R.id.trace_done_text_view);

		MutableQuestion question = question();
		// `traceShape` sends 17 events (down, 15 moves, up), so more than 10 points are expected
		// in the saved shape.
		assertTrue(question.getPoints().size() > 10);
		assertTrue(new File(question.getShapeImagePath()).length() > 0);
		assertTrue(question.isCompleted());
		assertShown(R.id.photo_side_layout);
	}

	@Test
	public void questionListReordersAndDeletes() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.question_view);
		recordQuestion();
		tap(R.id.back_trace_image_view);
		tap(R.id.back_question_button);
		// The second question is added from the photo panel's add button, not from the engine
		// popover.
		tap(R.id.photo_add_question_button);
		recordQuestion();
		tap(R.id.back_trace_image_view);
		tap(R.id.back_question_button);
		ListView list = questionList();
		assertEquals(2, list.getCount());
		Object first = list.getItemAtPosition(0);

		tap(R.id.photo_edit_button);
		View handle = list.getChildAt(0).findViewById(R.id.drag_handle);
		assertEquals(View.VISIBLE, handle.getVisibility());
		// The drag starts at the middle of the first row's handle and ends at the middle of the
		// second row. With rows 80 px high, DOWN is at y 40 and MOVE and UP are at y 120.
		int x = handle.getLeft() + handle.getWidth() / 2;
		int row = list.getChildAt(0).getHeight();
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, row / 2));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, row + row / 2));
		list.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, row + row / 2));
		run(500);
		// The moved question is now second both in the list and in the photo's question list.
		assertEquals(first, list.getItemAtPosition(1));
		assertEquals(first, photo(0).getQuestions().get(1));

		// Remove hides the row at once and asks for confirmation; the negative button brings the
		// row back.
		list.getChildAt(0).findViewById(R.id.click_remove).performClick();
		run(200);
		assertEquals(1, list.getCount());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Delete this question?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		run(200);
		assertEquals(2, questionList().getCount());

		// Deletes both questions with confirmation; `left` is the number expected to remain, 1 and
		// then 0.
		for (int left = 1; left >= 0; left--) {
			questionList().getChildAt(0).findViewById(R.id.click_remove).performClick();
			run(200);
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			run(2000);
			assertEquals(left, photo(0).getQuestions().size());
		}
		// the photo has lost its engine and the grid is back
		assertNull(photo(0).getEngineType());
		assertShown(R.id.normal_side_layout);
		assertEquals("Add activity", cells().get(0).textView.getText().toString());
	}

	@Test
	public void settingsAndLookAreKept() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.puzzle_view);
		// The lookup is scoped to the puzzle layout, because the reading layout has its own view
		// with the id settings_label.
		View puzzleSettings = creator.findViewById(R.id.puzzle_layout).findViewById(R.id.settings_label);
		puzzleSettings.performClick();
		run(500);
		ActivityType puzzle = photo(0).getActivities().get(0);
		boolean funMode = puzzle.isFunMode();
		boolean showShape = puzzle.shouldShowShape();
		// The free-play checkbox is shown as the inverse of isFunMode.
		assertEquals(funMode, !((CheckBox) popover().findViewById(R.id.free_play_check_box)).isChecked());
		// Toggles free play and easy mode and picks the 2D style, which the asserts below expect
		// as STYLE_FLAT.
		tapIn(popover(), R.id.free_play_view);
		tapIn(popover(), R.id.easy_mode_view);
		popover().findViewById(R.id.radio_button_2d).performClick();
		// Back closes the popover, and the changes must remain in the model.
		creator.onBackPressed();
		run(1000);
		assertNull(popover());
		assertEquals(!funMode, puzzle.isFunMode());
		// Tapping easy mode flips shouldShowShape.
		assertEquals(!showShape, puzzle.shouldShowShape());
		assertEquals(ActivityType.PuzzleStyle.STYLE_FLAT, puzzle.getPuzzleStyle());
		puzzleSettings.performClick();
		run(500);
		assertEquals(funMode, ((CheckBox) popover().findViewById(R.id.free_play_check_box)).isChecked());
		creator.onBackPressed();
		run(1000);
		tap(R.id.back_puzzle_button);

		addPhoto(Color.GREEN);
		tapIn(popover(), R.id.reading_view);
		creator.findViewById(R.id.reading_layout).findViewById(R.id.settings_label).performClick();
		run(500);
		CheckBox tapToContinue = (CheckBox) popover().findViewById(R.id.tap_to_continue_check_box);
		boolean checked = tapToContinue.isChecked();
		tapIn(popover(), R.id.tap_to_continue_view);
		// After the tap the setting equals the checkbox's old state, so the checkbox shows the
		// inverse of shouldGoNextAfterQuestionFinishPlaying.
		assertEquals(checked, photo(1).getActivities().get(0).shouldGoNextAfterQuestionFinishPlaying());
		creator.onBackPressed();
		run(1000);
		tap(R.id.back_reading_button);

		tap(R.id.music_button);
		ListView tracks = (ListView) popover().findViewById(R.id.music_list_view);
		int last = tracks.getCount() - 1;
		// Picks a track that is not playing: the last one, or track 0 if the last is already
		// playing.
		int pick = playing(tracks, last) ? 0 : last; // a track the new game did not start on
		tracks.performItemClick(tracks.getChildAt(pick), pick, pick);
		run(200);
		for (int i = 0; i <= last; i++) {
			// Only the picked row shows its play image; every other row is INVISIBLE.
			assertEquals(i == pick ? View.VISIBLE : View.INVISIBLE, tracks.getChildAt(i).findViewById(R.id.music_play_image).getVisibility());
		}
		creator.onBackPressed();
		run(1000);

		// The screen colour is read from the background of the first child of the content view.
		View screen = ((ViewGroup) creator.findViewById(android.R.id.content)).getChildAt(0);
		int colour = ((ColorDrawable) screen.getBackground()).getColor();
		tap(R.id.cover_button);
		int next = ((ColorDrawable) screen.getBackground()).getColor();
		assertNotEquals(colour, next);
		// Tapping cover changes the background to the colour of the game's new cover type.
		assertEquals(BookCoverType.colorForType(BookCoverType.typeWithInt(game().getCoverType())), next);
	}

	@Test
	public void backSavesTheGameAndPlayPreviewsIt() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.reading_view);
		recordIntro(R.id.read_record_button, R.id.read_record_timer_label);
		tap(R.id.back_reading_button);
		// The game's name is typed into the grid's edit text.
		grid().getEditText().setText("Zoo");

		tap(R.id.play_button);
		// The play screen is started asynchronously, so this waits until an activity has been
		// started.
		await(() -> shadowOf(creator).peekNextStartedActivity() != null);
		Intent play = shadowOf(creator).getNextStartedActivity();
		assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
		assertTrue(play.getBooleanExtra(PlayGameActivity.PREVIEW_MODE, false));
		// GAME_PATH already points at a saved albumModal.plist with the name "Zoo", so playing
		// saves the game first.
		String path = play.getStringExtra("GAME_PATH");
		assertEquals("Zoo", album(path).get("name"));
		PlayActivity preview = Robolectric.buildActivity(PlayActivity.class, play).setup().get();
		run(1000);
		GameFinishedPopup popup = (GameFinishedPopup) preview.findViewById(R.id.popup);
		assertTrue(popup.isPreviewMode());
		assertNotNull(popup.findViewById(R.id.exitButton));
		// The preview's finished popup offers exit but no next button.
		assertNull(popup.findViewById(R.id.nextButton));

		// The rename followed by back saves again to the same folder. The result is RESULT_OK with
		// that path under POPULATE_GAME_KEY, and shareImage.png is written there.
		grid().getEditText().setText("Zoo 2");
		creator.onBackPressed();
		await(() -> creator.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(creator).getResultCode());
		assertEquals(path, shadowOf(creator).getResultIntent().getStringExtra(BaseMainActivity.POPULATE_GAME_KEY));
		assertEquals("Zoo 2", album(path).get("name"));
		assertTrue(new File(path, "shareImage.png").length() > 0);
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void recordingStopsAtThirtySecondsAndCancelsOnLeaving() throws Exception {
		open(withPicture(Color.RED));
		// going back to the grid cancels the clip being recorded and deletes it
		tapIn(popover(), R.id.puzzle_view);
		// The puzzle intro records for 1.1 seconds; its file exists while recording.
		tap(R.id.puzzle_record_button, 1100);
		File cancelled = new File(((MutableActivityType) photo(0).getActivities().get(0)).getFutureQuestionRecordingPath());
		assertTrue(cancelled.exists());
		// Going back to the grid shows a cancel toast, deletes the file and removes the photo's
		// engine.
		tap(R.id.back_puzzle_button);
		assertEquals("Recording canceled...", ShadowToast.getTextOfLatestToast());
		assertFalse(cancelled.exists());
		assertShown(R.id.normal_side_layout);
		assertNull(photo(0).getEngineType());

		// 30 seconds stop the clip and keep it
		tapPhoto(0);
		tapIn(popover(), R.id.puzzle_view);
		TextView timer = (TextView) creator.findViewById(R.id.puzzle_record_timer_label);
		// Runs in 100 ms steps until the max-time dialog appears, keeping the timer text from
		// before each step. The check gives up after 40 seconds of the looper clock.
		long start = SystemClock.uptimeMillis();
		tap(R.id.puzzle_record_button, 0);
		String shown = null;
		while (ShadowAlertDialog.getLatestAlertDialog() == null) {
			shown = timer.getText().toString();
			assertTrue(SystemClock.uptimeMillis() - start < 40000);
			run(100);
		}
		// The last label seen before the dialog is 00:30, so recording stopped at thirty seconds.
		assertEquals("Stop 00:30", shown);
		assertEquals("Max Recording Time Exceeded", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		String clip = ((MutableActivityType) photo(0).getActivities().get(0)).getQuestionsRecordingPath();
		assertTrue(new File(clip).length() > 44);
	}

	@Test
	public void emptyActionsAreDroppedAndTheEngineReset() throws Exception {
		open(withPicture(Color.RED));
		tapIn(popover(), R.id.question_view);
		// Leaving a question engine without recording drops the question and the engine, and the
		// cell asks for an activity again.
		tap(R.id.back_question_button);
		assertShown(R.id.normal_side_layout);
		assertTrue(photo(0).getQuestions().isEmpty());
		assertNull(photo(0).getEngineType());
		assertEquals("Add activity", cells().get(0).textView.getText().toString());

		tapPhoto(0);
		tapIn(popover(), R.id.reading_view);
		// A reading with no intro recorded is dropped on back, after 2000 ms of running.
		creator.onBackPressed();
		run(2000);
		assertTrue(photo(0).getActivities().isEmpty());
		assertNull(photo(0).getEngineType());
		tapPhoto(0);
		assertNotNull(popover()); // asked again for an engine
	}

	@Test
	public void onlyChangedGamesAreSavedAndReadBack() throws Exception {
		// a game with no photo closes without asking
		open(new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class));
		creator.onBackPressed();
		assertTrue(creator.isFinishing());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// a photo with nothing ready asks before it is dropped
		open(withPicture(Color.RED));
		// The first back closes the engine popover; only the second one reaches the screen and
		// asks about the game.
		creator.onBackPressed(); // the engine popover
		run(1000);
		creator.onBackPressed();
		AlertDialog discard = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Discard Game?", shadowOf(discard).getTitle().toString());
		// The negative button keeps the screen open.
		discard.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(creator.isFinishing());

		tapPhoto(0);
		tapIn(popover(), R.id.reading_view);
		recordIntro(R.id.read_record_button, R.id.read_record_timer_label);
		tap(R.id.back_reading_button);
		grid().getEditText().setText("Farm");
		// The cover type is kept so the saved and reloaded values can be compared with it.
		int coverType = game().getCoverType();
		creator.onBackPressed();
		await(() -> creator.isFinishing());
		String path = shadowOf(creator).getResultIntent().getStringExtra(BaseMainActivity.POPULATE_GAME_KEY);
		File plist = new File(path, "albumModal.plist");
		Map<String, Object> saved = album(path);
		assertEquals(coverType, saved.get("coverType"));

		// read back for editing
		Intent edit = new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class);
		// GAME_TO_EDIT with the saved folder opens the game for editing.
		edit.putExtra(GameCreatorActivity.GAME_TO_EDIT, path);
		open(edit);
		// The game loads asynchronously, so this waits for the saved name to show.
		await(() -> "Farm".equals(grid().getEditText().getText().toString()));
		List<PhotoViewWrapper> cells = cells();
		assertEquals(2, cells.size());
		// The reloaded photo's cell is labelled "Reading", with the add cell after it.
		assertEquals("Reading", cells.get(0).textView.getText().toString());
		assertEquals(coverType, (int) game().getCoverType());

		// unchanged: closes with the path and nothing is written
		plist.setLastModified(1000);
		// Back on an unchanged game still finishes and returns the path.
		creator.onBackPressed();
		await(() -> creator.isFinishing());
		assertEquals(path, shadowOf(creator).getResultIntent().getStringExtra(BaseMainActivity.POPULATE_GAME_KEY));
		// The timestamp set to 1000 just before is untouched, which shows albumModal.plist was not
		// rewritten.
		assertEquals(1000, plist.lastModified());

		// another track alone is a change to save
		open(edit);
		await(() -> cells().size() == 2);
		tap(R.id.music_button);
		ListView tracks = (ListView) popover().findViewById(R.id.music_list_view);
		int last = tracks.getCount() - 1;
		// Picks a track other than the one saved with the game.
		int pick = playing(tracks, last) ? 0 : last; // not the saved track
		String track = ((TextView) tracks.getChildAt(pick).findViewById(R.id.music_title_text_view)).getText().toString();
		tracks.performItemClick(tracks.getChildAt(pick), pick, pick);
		creator.onBackPressed();
		run(1000);
		creator.onBackPressed();
		await(() -> creator.isFinishing());
		// The track is saved as "music/" plus its title plus ".wav".
		assertEquals("music/" + track + ".wav", album(path).get("musicFile"));
	}

	@Test
	public void aNewGameMayStartOnAnyTrack() {
		boolean last = false;
		for (int i = 0; i < 40 && !last; i++) {
			creator = Robolectric.buildActivity(CreatorActivity.class).setup().get();
			// The creator's track list is read by reflection from its "music" field.
			List<?> music = ReflectionHelpers.getField(creator, "music");
			last = ((MusicFile) music.get(music.size() - 1)).isSelected();
		}
		assertTrue(last);
	}

	// ---------------------------------------------------------------- helpers

	private static boolean playing(ListView tracks, int i) {
		return tracks.getChildAt(i).findViewById(R.id.music_play_image).getVisibility() == View.VISIBLE;
	}

	private void open(Intent intent) {
		// Each call replaces `creator`, so earlier screens are no longer driven by the helpers.
		creator = Robolectric.buildActivity(CreatorActivity.class, intent).setup().get();
		// Gives loading 2000 ms of looper time before the test goes on.
		run(2000);
	}

	private Intent withPicture(int colour) throws Exception {
		return new Intent(RuntimeEnvironment.getApplication(), CreatorActivity.class).setData(Uri.fromFile(picture(colour)));
	}

	/** A picture as the artist screen saves it. */
	private static File picture(int colour) throws Exception {
		// A 400×300 ARGB bitmap filled with one colour and written as PNG to a temp file in the
		// cache directory.
		Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(colour);
		File file = File.createTempFile("picture", ".png", RuntimeEnvironment.getApplication().getCacheDir());
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Adds a photo through the add cell and the artist screen; its engine popover opens. */
	private void addPhoto(int colour) throws Exception {
		List<PhotoViewWrapper> cells = cells();
		// The last cell is always the add cell.
		cells.get(cells.size() - 1).imageView.performClick();
		Intent artist = shadowOf(creator).getNextStartedActivityForResult().intent;
		shadowOf(creator).receiveResult(artist, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture(colour))));
		run(2000);
	}

	private static void run(long ms) {
		// Steps of 50 ms let delayed posts fire in time order. A duration that is not a multiple
		// of 50 is rounded up: run(30) advances 50 ms and run(1100) advances 22 steps.
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Then runs whatever is due now without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int id) {
		tap(id, 2000);
	}

	private void tap(int id, long then) {
		View view = creator.findViewById(id);
		// Fails with the view's resource entry name if it is disabled, instead of clicking a dead
		// control.
		assertTrue("enabled " + creator.getResources().getResourceEntryName(id), view.isEnabled());
		view.performClick();
		run(then);
	}

	private void tapIn(View parent, int id) {
		parent.findViewById(id).performClick();
		run(2000);
	}

	private void tapPhoto(int index) {
		cells().get(index).imageView.performClick();
		run(2000);
	}

	private void tapQuestion(int index) {
		ListView list = questionList();
		// Clicks the item through the ListView, so the list's item-click listener runs as it would
		// for a real tap.
		list.performItemClick(list.getChildAt(index), index, index);
		run(2000);
	}

	/** Records a second of the question clip; the trace panel follows. */
	private void recordQuestion() {
		// 1100 ms is held so the clip is more than a second long before the stop.
		tap(R.id.record_question_button, 1100);
		tap(R.id.record_question_button);
	}

	private void recordIntro(int button, int timer) {
		tap(button, 1100);
		assertEquals("Stop 00:01", ((TextView) creator.findViewById(timer)).getText().toString());
		tap(button);
	}

	/** A finger stroke round the middle of the photo. */
	private void traceShape() {
		View trace = creator.findViewById(R.id.background_player_layout);
		// Traces a circle of radius 100 px round the view's centre, starting and ending at the
		// top. At i = 4 the angle is π/2, giving the point (cx + 100, cy).
		int cx = trace.getWidth() / 2;
		int cy = trace.getHeight() / 2;
		trace.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, cx, cy - 100));
		for (int i = 1; i < 16; i++) {
			double a = Math.PI * 2 * i / 16;
			trace.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, cx + (float) (100 * Math.sin(a)), cy - (float) (100 * Math.cos(a))));
		}
		trace.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cx, cy - 100));
		run(100);
	}

	private static MotionEvent touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Down time and event time are both the current uptime; the meta state is 0.
		return MotionEvent.obtain(now, now, action, x, y, 0);
	}

	private void assertShown(int panel) {
		// The failure message names the panel by its resource entry name.
		assertEquals(creator.getResources().getResourceEntryName(panel), View.VISIBLE, creator.findViewById(panel).getVisibility());
	}

	private PopoverView popover() {
		// Searches the whole decor view, since the popover is not under a known id; returns null
		// when none is found.
		return find(creator.getWindow().getDecorView(), PopoverView.class);
	}

	private ListView questionList() {
		return (ListView) creator.findViewById(R.id.photo_list_of_question);
	}

	private GameCreatorGrid grid() {
		return (GameCreatorGrid) creator.findViewById(R.id.movable_grid);
	}

	private List<PhotoViewWrapper> cells() {
		List<PhotoViewWrapper> cells = new ArrayList<PhotoViewWrapper>();
		collectCells(grid(), cells);
		return cells;
	}

	/**
	 * Stops at a view tagged with a wrapper, so cells are collected in tree order without their
	 * children.
	 */
	private static void collectCells(View view, List<PhotoViewWrapper> cells) {
		if (view.getTag() instanceof PhotoViewWrapper) {
			cells.add((PhotoViewWrapper) view.getTag());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collectCells(((ViewGroup) view).getChildAt(i), cells);
			}
		}
	}

	private MutablePhoto photo(int index) {
		// The cell's tag is the photo model itself.
		return (MutablePhoto) cells().get(index).tag;
	}

	/** The question shown in the question panel: the last one of the first photo. */
	private MutableQuestion question() {
		List<MutableQuestion> questions = photo(0).getQuestions();
		return questions.get(questions.size() - 1);
	}

	/** The game being edited, for its cover type. */
	private MutableGame game() {
		// The adapter is read by reflection from the "gameGridAdapter" field.
		return ((GameCreatorGridAdapter) ReflectionHelpers.getField(creator, "gameGridAdapter")).getGame();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> album(String path) throws Exception {
		// Loads the saved plist as a map of its top-level keys, such as "name", "coverType" and
		// "musicFile".
		return (Map<String, Object>) Plist.loadObject(new File(path, "albumModal.plist"));
	}

	@SuppressWarnings("unchecked")
	private static <T extends View> T find(View view, Class<T> type) {
		// A view whose getParent() is null is never returned as a match, though its children are
		// still searched.
		if (type.isInstance(view) && view.getParent() != null) {
			return (T) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		// Null when no matching view was found in this subtree.
		return null;
	}
}
