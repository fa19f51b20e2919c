/*
 * Drives an editor screen where a game is built from a grid of photos, with one side panel for
 * each State that slides in beside the grid. Tapping a photo zooms a snapshot of it into a
 * TraceView, and switchToState then shows the panel for that photo's engine: a question list,
 * question audio, shape tracing, reading or puzzle. The selection fields, currentState and the two
 * AudioType fields are shared by every panel, so recording, playback and button states all read
 * them. Before going home, previewing or sharing, the game is saved on a background task.
 * Subclasses supply the drawing and player screens.
 */
package com.alvovan.lib.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorviren.mp3.Mp3Record;
import com.alvovan.lib.R;
import com.alvovan.lib.animation.ResizeMoveAnimation;
import com.alvovan.lib.audio.AudioPlayer;
import com.alvovan.lib.dslv.DragSortListView;
import com.alvovan.lib.listeners.LoginStatusListener;
import com.alvovan.lib.listeners.ShareListener;
import com.alvovan.lib.managers.LoginManager;
import com.alvovan.lib.managers.UiManager;
import com.alvovan.lib.repository.Repository;
import com.alvovan.lib.repository.model.BackgroundMusic;
import com.alvovan.lib.repository.model.BackgroundMusic.MusicFile;
import com.alvovan.lib.repository.model.BookCoverType;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo.EngineType;
import com.alvovan.lib.repository.model.Question;
import com.alvovan.lib.repository.model.mutable.MutableActivityType;
import com.alvovan.lib.repository.model.mutable.MutableGame;
import com.alvovan.lib.repository.model.mutable.MutablePhoto;
import com.alvovan.lib.repository.model.mutable.MutableQuestion;
import com.alvovan.lib.shelf.GameCreatorGrid;
import com.alvovan.lib.shelf.GameCreatorGrid.GameEdit;
import com.alvovan.lib.shelf.GameCreatorGridAdapter;
import com.alvovan.lib.shelf.GameCreatorGridAdapter.PhotoViewWrapper;
import com.alvovan.lib.utils.ShareUtils;
import com.alvovan.lib.utils.Utils;
import com.alvovan.lib.views.HorizontalScrollView;
import com.alvovan.lib.views.HorizontalScrollView.OnMeasureListener;
import com.alvovan.lib.views.TraceView;
import com.alvovan.lib.views.TraceView.TraceViewListener;
import com.alvovan.lib.views.popovers.ChooseEnginePopover;
import com.alvovan.lib.views.popovers.ChooseEnginePopover.ChooseEngineListener;
import com.alvovan.lib.views.popovers.CropImagePopover;
import com.alvovan.lib.views.popovers.CropImagePopover.CropImageListener;
import com.alvovan.lib.views.popovers.ImportImagePopover;
import com.alvovan.lib.views.popovers.MusicPopover;
import com.alvovan.lib.views.popovers.PopoverView;
import com.alvovan.lib.views.popovers.PuzzleSettingsPopover;
import com.alvovan.lib.views.popovers.ReadingSettingsPopover;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * Subclasses name the two screens this editor opens. The LoginStatusListener hook is registered
 * only between onResume and onPause, so a login finished while this screen is in front re-runs the
 * share flow.
 */
@SuppressLint("NewApi")
public abstract class GameCreatorActivity extends BaseActivity implements
		LoginStatusListener {

	/**
	 * Opened for a result with REQUEST_CODE_ARTIST when the add-photo cell is tapped; the data URI
	 * it returns is decoded and added to the grid in onActivityResult.
	 */
	protected abstract Class<? extends BaseActivity> getArtistActivityClass();

	/**
	 * Started by launchPlayActivity with the game path and the preview flag set.
	 */
	protected abstract Class<? extends PlayGameActivity> playActivityClass();

	/**
	 * Intent extra key holding the path of a saved game to edit; when it is absent, onCreate
	 * starts a new game and picks random music.
	 */
	public static String GAME_TO_EDIT = "GAME_TO_EDIT";

	private static final String LOG_TAG = GameCreatorActivity.class
			.getSimpleName();

	/**
	 * setupWidth replaces this value with the menu width minus the left edge of the game area, and
	 * that many pixels are added to the width of areaLinearLayout.
	 */
	private static float THRESHOLD = 200;
	public static final int REQUEST_CODE_ARTIST = 1;
	/**
	 * Duration in milliseconds shared by the zoom, fade-in and fade-out animations around the
	 * TraceView.
	 */
	public static final int SCALE_ANIMATION_SPEED = 300;
	/**
	 * These five start at 1 and are converted from dp to pixels in onCreate. Each is the least
	 * width of one side panel in setupWidth, and getMinOffset uses it to work out how far the
	 * scroll view moves for that state.
	 */
	private int NORMAL_LEFT_OFFSET = 1;
	private int PHOTO_LEFT_OFFSET = 1;
	private int QUESTION_AUDIO_LEFT_OFFSET = 1;
	private int QUESTION_PATH_LEFT_OFFSET = 1;
	private int READING_LEFT_OFFSET = 1;

	// ///////////Logic//////////////////

	private Activity mActivityContext;
	/**
	 * The last popover shown; onBackPressed dismisses it first, as long as it is still attached to
	 * a parent.
	 */
	private PopoverView activePopover;
	/**
	 * Created in onCreate by setupGameGridAdapter and holding the MutableGame being edited; save,
	 * share, play and the cover methods all reach the game through it.
	 */
	private GameCreatorGridAdapter gameGridAdapter;
	/**
	 * The photo being edited; set by photoTapped and cleared when the screen returns to NORMAL.
	 * PHOTO, READING and PUZZLE read it without a null check.
	 */
	private MutablePhoto mSelectedPhoto = null;
	/**
	 * Set by questionTapped before QUESTION_AUDIO; recording and playback use it ahead of
	 * mSelectedActivityType when both are set.
	 */
	private MutableQuestion mSelectedQuestion = null;
	/**
	 * The reading or puzzle activity being edited; showReading and showPuzzle always take the
	 * photo's first activity.
	 */
	private MutableActivityType mSelectedActivityType = null;
	/**
	 * Assigned only at the end of switchToState, so while a switch runs it still holds the
	 * previous state.
	 */
	private State currentState = State.NORMAL;

	// ///////////UI//////////////////
	private View viewToAnimateFrom;
	/**
	 * Panel to slide in next; animateViewIn sets it, and the slide-right listener makes it visible
	 * and later re-enables it.
	 */
	private ViewGroup viewToAppear;
	/**
	 * Panel now on screen. The end of the slide-right animation sets it, and the end of the
	 * slide-left animation hides it and resets it to null, so a null value means no panel has to
	 * slide out first.
	 */
	private ViewGroup viewToDiasappear;

	// Base layout
	private ViewGroup parentView;
	/**
	 * Frame whose screen position is subtracted from a grid cell's position to get the zoom
	 * rectangle in showTraceView.
	 */
	private RelativeLayout relativeLayout;
	/**
	 * The user cannot scroll it (setupScrollView turns scrolling off); only animateViewIn and the
	 * slide-left listener move it.
	 */
	private HorizontalScrollView scrollView;
	/**
	 * Widened by setupWidth to the measured width plus THRESHOLD.
	 */
	private ViewGroup areaLinearLayout;

	// Unselected state
	private ViewGroup normalLayout;
	private GameCreatorGrid gridView;

	/**
	 * Music choices built in onCreate; saveGameIfNeeded writes the path of the first entry marked
	 * selected into the album.
	 */
	private List<MusicFile> music;

	// Trace certain part of photo State
	private TraceView traceView;
	/**
	 * Shows a snapshot of the TraceView frame that is animated between the tapped grid cell and
	 * the full game area.
	 */
	private ImageView animatingImageView;
	/**
	 * Side panel for drawing the answer shape (QUESTION_SHAPE).
	 */
	private ViewGroup traceAnswerLayout;
	/**
	 * Shows the saved shape image of the selected question in the audio panel.
	 */
	private ImageView traceShapeImageView;

	// Reading state
	private ViewGroup readingLayout;
	/**
	 * Record button of the reading panel; while recording, its text is blanked and it pulses with
	 * fadeAnimation.
	 */
	private TextView readingRecord;
	/**
	 * Recording timer label of the reading panel; hidden except while a QUESTION recording runs.
	 */
	private TextView readingTimeLabel;
	private ImageView readingPlay;

	// Puzzle state
	private ViewGroup puzzleLayout;
	/**
	 * Puzzle panel counterparts of the reading widgets, driven by the same QUESTION recording and
	 * playback.
	 */
	private TextView puzzleRecord;
	private TextView puzzleTimeLabel;
	private ImageView puzzlePlay;

	// Photo with questions state
	private TextView timeQuestionLabel;
	/**
	 * Together with timeQuestionLabel and the reading and puzzle labels, these six labels get the
	 * same timer text on every tick, though only the ones matching the recording type are made
	 * visible.
	 */
	private TextView timeFullTraceQuestionLabel;
	private TextView timeFullTraceAnswerLabel;
	private TextView timeFullTraceMistakeLabel;

	/**
	 * Panel for PHOTO state, listing the selected photo's questions.
	 */
	private ViewGroup nonemptyPhotoLayout;
	private DragSortListView questionsListView;
	/**
	 * Rebuilt each time PHOTO is entered and set to null in NORMAL; the remove and drag listeners
	 * edit it together with the photo's own list.
	 */
	private QuestionArrayAdapter questionAdapterList; // adapter

	// Question selected state
	private ViewGroup questionAudioLayout;
	/**
	 * Shown while the question lacks either its recording or its answer shape.
	 */
	private ViewGroup questionEmptySubLayout;
	/**
	 * Shown only once the question has both a recording and an answer shape;
	 * setupQuestionSublayouts chooses between the two.
	 */
	private ViewGroup questionFullSubLayout;

	private TextView emptyQuestionRecord;
	private TextView fullQuestionRecord;
	private ImageView fullQuestionPlay;
	private TextView fullAnswerRecord;
	private ImageView fullAnswerPlay;
	private TextView fullWrongRecord;
	private ImageView fullWrongPlay;

	/**
	 * Reopens shape tracing for a question that already has a shape.
	 */
	private TextView fullTraceAnswer;

	/**
	 * Play button of the empty sublayout; it also stops a question recording in progress.
	 */
	private ImageView emptyQuestionPlayButton;

	private ImageView mShareImageView;
	/**
	 * Non-null while a zoom animation runs; each end listener sets it back to null, and
	 * isAnimationRunning treats a non-null value as busy.
	 */
	private ResizeMoveAnimation rmAnimation;
	/**
	 * Cover button of the normal panel; its image follows the game's cover type.
	 */
	private ImageView imageView;

	// Animation state
	private Animation slideLeftAnimation;
	/**
	 * These four animation objects are shared by every transition, and their hasStarted and
	 * hasEnded flags are what isAnimationRunning checks.
	 */
	private Animation slideRightAnimation;
	private Animation fadeOutAnimation;
	private Animation fadeInAnimation;
	/**
	 * Loaded from the record_button animation and started on the record buttons while they record;
	 * switchRecordingAudio clears it when recording stops.
	 */
	private Animation fadeAnimation;

	/**
	 * Rectangle of the tapped grid cell in relativeLayout coordinates, computed in showTraceView
	 * and reused by hideTraceView to zoom back to the same spot.
	 */
	private Rect animateRect;

	/**
	 * Each value except UNDEFINED has a side panel; switchToState does nothing for UNDEFINED
	 * except store it.
	 */
	public enum State {
		UNDEFINED, NORMAL, PHOTO, QUESTION_AUDIO, QUESTION_SHAPE, READING, PUZZLE;
	}

	/**
	 * Which clip is being recorded or played. QUESTION also stands for the recording of a reading
	 * or puzzle activity; UNDEFINED means nothing is active.
	 */
	private enum AudioType {
		UNDEFINED, QUESTION, ANSWER, WRONG;
	}

	/**
	 * Set by a record button just before switchRecordingAudio, which reads it to decide what to
	 * start or save, then resets it to UNDEFINED when the recording stops.
	 */
	private AudioType currentRecordType = AudioType.UNDEFINED;
	/**
	 * Set by a play button before switchCurrentAudioPlay; reset when playback is paused, finishes
	 * or fails.
	 */
	private AudioType currentPlayType = AudioType.UNDEFINED;
	private Mp3Record recorder = new Mp3Record();

	private int secondsCounter = 0;
	/**
	 * Both callbacks reset the play type and refresh the question, reading and puzzle buttons, so
	 * stop icons turn back into play icons after the clip ends or fails.
	 */
	private AudioPlayer audioPlayer = AudioPlayer.create(new AudioPlayer.AudioUtilsListener() {
		@Override
		public void onMediaPlayerFinishPaying(AudioPlayer audioPlayer) {
			currentPlayType = AudioType.UNDEFINED;
			setupQuestionSublayouts();
			updateReadingButton();
			updatePuzzleButton();
		}

		@Override
		public void onMediaPlayerError(AudioPlayer audioPlayer, Exception error) {
			error.printStackTrace();
			currentPlayType = AudioType.UNDEFINED;
			setupQuestionSublayouts();
			updateReadingButton();
			updatePuzzleButton();
		}
	});

	/**
	 * Created with the looper of the thread that builds the activity; it schedules the one-second
	 * recording timer.
	 */
	final Handler recordHandler = new Handler();
	/**
	 * Runs once a second while recording. The first tick comes one second after the start, with
	 * secondsCounter going from 0 to 1. Ticks 1 to 30 update the labels and re-post, and tick 31
	 * stops and saves the recording and shows the limit dialog.
	 */
	private Runnable recordTimerRunnable = new Runnable() {

		@Override
		public void run() {
			secondsCounter++;
			if (secondsCounter > 30) {
				switchRecordingAudio();
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameCreatorActivity.this);
				alertDialogBuilder.setTitle("Max Recording Time Exceeded");
				// set dialog message
				alertDialogBuilder
						.setMessage("Recordings are limited to up 30 Seconds (Recording was saved)")
						.setCancelable(true)
						.setNegativeButton("Ok", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			} else {
				// Pads one-digit counts, so 7 gives "Stop 00:07" and 12 gives "Stop 00:12"; the
				// 30-second cap keeps the count under 60.
				String text = "Stop 00:" + (secondsCounter > 9 ? secondsCounter : "0" + secondsCounter);
				timeQuestionLabel.setText(text);
				timeFullTraceAnswerLabel.setText(text);
				timeFullTraceQuestionLabel.setText(text);
				timeFullTraceMistakeLabel.setText(text);
				readingTimeLabel.setText(text);
				puzzleTimeLabel.setText(text);
				// Posts itself again; the chain ends when switchRecordingAudio removes the
				// callback or tick 31 is reached.
				recordHandler.postDelayed(this, 1000);
			}
		}
	};

	/**
	 * Maps a state to its panel's offset, in pixels once onCreate has converted them; PUZZLE
	 * shares the reading value and UNDEFINED gives 0. animateViewIn and the slide-left listener
	 * subtract it to find the scroll target.
	 */
	public int getMinOffset(State state) {
		int offset = 0;
		switch (state) {
		case NORMAL:
			offset = NORMAL_LEFT_OFFSET;
			break;
		case PHOTO:
			offset = PHOTO_LEFT_OFFSET;
			break;
		case QUESTION_AUDIO:
			offset = QUESTION_AUDIO_LEFT_OFFSET;
			break;
		case QUESTION_SHAPE:
			offset = QUESTION_PATH_LEFT_OFFSET;
			break;
		case READING:
			offset = READING_LEFT_OFFSET;
			break;
		case PUZZLE:
			offset = READING_LEFT_OFFSET;
			break;
		default:
			break;
		}
		return offset;
	}

	@Override
	public ViewGroup parentView() {
		return parentView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while in front, so onLogin can run only for a visible screen; onPause
		// removes the registration.
		LoginManager.getInstance().registerListener(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		LoginManager.getInstance().unRegisterListener(this);
	}

	/**
	 * A recording still running when the screen goes is cancelled: the microphone is released and
	 * the timer stops.
	 */
	@Override
	protected void onDestroy() {
		if (recorder.isRecording()) {
			// Passing true deletes the partial file instead of saving it and shows the cancelled
			// toast.
			switchRecordingAudio(true);
		}
		super.onDestroy();
	}

	/**
	 * The setup order matters. Every setup method must find its views before their visibility is
	 * set. setupGridView must come before switchToState, which touches gridView and
	 * questionsListView. canPlayGame allows the adapter to still be null here, because
	 * setupGameGridAdapter runs later.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivityContext = GameCreatorActivity.this;
		// Offsets are kept in pixels from here on; for example 150 dp becomes 300 px at a density
		// of 2.
		NORMAL_LEFT_OFFSET = (int) Utils.convertDpToPixel(100,
				GameCreatorActivity.this);
		PHOTO_LEFT_OFFSET = (int) Utils.convertDpToPixel(150,
				GameCreatorActivity.this);
		QUESTION_AUDIO_LEFT_OFFSET = (int) Utils.convertDpToPixel(150,
				GameCreatorActivity.this);
		QUESTION_PATH_LEFT_OFFSET = (int) Utils.convertDpToPixel(100,
				GameCreatorActivity.this);
		READING_LEFT_OFFSET = (int) Utils.convertDpToPixel(150,
				GameCreatorActivity.this);
		final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then set as the content view; parentView also anchors
		// every popover.
		parentView = (ViewGroup) inflater.inflate(R.layout.game_creator_layout,
				null, false);

		fadeAnimation = AnimationUtils.loadAnimation(this, R.anim.record_button);
		fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fadeout);
		fadeInAnimation = AnimationUtils.loadAnimation(this, R.anim.fadein);
		slideLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.hide_to_left);
		slideRightAnimation = AnimationUtils.loadAnimation(this, R.anim.show_to_right);

		setContentView(parentView);

		// base layout
		areaLinearLayout = (ViewGroup) findViewById(R.id.areaLinearLayout);
		relativeLayout = (RelativeLayout) findViewById(R.id.play_frame_layout);
		// Keeps the zoom snapshot from drawing outside the frame.
		relativeLayout.setClipChildren(true);
		animatingImageView = (ImageView) findViewById(R.id.trace_image_view);
		traceView = (TraceView) findViewById(R.id.background_player_layout);
		// Each change to the traced shape re-evaluates whether the Done button of the tracing
		// panel is enabled.
		traceView.setTraceViewListener(new TraceViewListener() {
			@Override
			public void traceChanged() {
				setupTraceSublayout();
			}
		});

		// Each setup method finds its panel and wires its buttons; all of them must run before any
		// state switch uses the views.
		setupScrollView();
		setupQuestionShapeLayout();
		setupPhotoLayout();
		setupQuestionAudioLayout();
		setupNormalLayout();
		setupReadingLayout();
		setupPuzzleLayout();

		// All panels start hidden; the slide-right listener makes the chosen one visible when it
		// comes in.
		normalLayout.setVisibility(View.INVISIBLE);
		questionAudioLayout.setVisibility(View.INVISIBLE);
		nonemptyPhotoLayout.setVisibility(View.INVISIBLE);
		traceAnswerLayout.setVisibility(View.INVISIBLE);
		readingLayout.setVisibility(View.INVISIBLE);
		puzzleLayout.setVisibility(View.INVISIBLE);

		// The grid must exist before switchToState(NORMAL), and the slide listeners are attached
		// right after that first switch.
		setupGridView();
		switchToState(State.NORMAL);
		setupAnimations();

		Bundle extras = getIntent().getExtras();
		String gamePathToEdit = null;
		// With no extras there is no game path, so a new game is created.
		if (extras == null) {
			gamePathToEdit = null;
		} else {
			gamePathToEdit = extras.getString(GAME_TO_EDIT);
		}

		final MutableGame editingGame;
		if (gamePathToEdit != null) {
			// A saved game is opened, and the UI is filled once its album reports that it is
			// loaded.
			editingGame = MutableGame.editGameWithPath(gamePathToEdit);

			// The spinner can be cancelled with back but not by touching outside; cancelling
			// finishes the screen through cancelLoadingGame.
			boolean shouldDismiss = true;
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(shouldDismiss);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Loading...");
			progressDialog.show();
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					progressDialog.dismiss();
					cancelLoadingGame(editingGame);
				}
			});

			// The observer removes itself on the first notification that finds the album loaded,
			// so the UI is filled only once. The UI work goes through runOnUiThread because the
			// notification may come from a loading thread.
			editingGame.addObserver(new Observer() {
				@Override
				public void update(Observable observable, Object data) {
					if (editingGame.getAlbum() != null
							&& editingGame.getAlbum().isLoaded()) {
						editingGame.deleteObserver(this);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Restores the saved music choice, refreshes the grid and name
								// field, and reapplies the cover and play-button state before the
								// spinner closes.
								updateMusicList(editingGame);
								gridView.notifyDataSetChanged();
								gridView.getEditText().setText(
										editingGame.getName());
								updateUIDueToBookCoverType();
								updatePlayGameButtonState();

								progressDialog.dismiss();
							}

						});
					}
				}
			});
		} else {
			editingGame = null;
		}

		// Built after the edit branch; the observer's UI work uses this list, and that work runs
		// from the UI queue.
		music = BackgroundMusic
				.createListOfMusic(GameCreatorActivity.this);

		// pick a random music only for new games.
		if (gamePathToEdit == null && music != null && !music.isEmpty()) {
			// Picks an index from 0 to 999 and reduces it by the list size; for example 0.6173
			// gives 617, and 617 % 4 is entry 1 of four. Edited games keep their saved choice
			// instead.
			int randomIndex = (int) (Math.random() * 1000) % music
					.size();
			music.get(randomIndex).setSelected(true);
		}

		// A null game makes the adapter create a new game; otherwise the adapter wraps the game
		// being loaded.
		setupGameGridAdapter(editingGame);
		updateUIDueToBookCoverType();

		// When the screen was started with a data URI, that image is read from its real path,
		// rotated, and added as a photo.
		if (getIntent().getData() != null) {
			gameGridAdapter.addBitmap(Utils.getRotatedBitmapFromFile(Utils
					.getRealPathFromURI(getIntent().getData(), this)));
		}

		// Called on the UI thread, so the refresh runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				gridView.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Wires the reading panel: back, settings popover, record and play/stop.
	 */
	private void setupReadingLayout() {
		readingLayout = (ViewGroup) findViewById(R.id.reading_layout);
		readingLayout.findViewById(R.id.back_reading_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						backFromReading();
					}
				});
		readingLayout.findViewById(R.id.settings_label).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The popover edits the selected activity directly.
						activePopover = ReadingSettingsPopover.showPopover(
								GameCreatorActivity.this, parentView, v,
								mSelectedActivityType);
					}
				});

		readingRecord = (TextView) readingLayout
				.findViewById(R.id.read_record_button);
		readingTimeLabel = (TextView) readingLayout
				.findViewById(R.id.read_record_timer_label);
		readingTimeLabel.setVisibility(View.INVISIBLE);

		readingPlay = (ImageView) readingLayout
				.findViewById(R.id.read_play_button);
		// While a question recording runs, this button ends and saves it; otherwise it starts or
		// pauses playback of the recorded clip.
		readingPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.QUESTION) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.QUESTION;
					switchCurrentAudioPlay();
				}
			}
		});
		// The type is set first so that switchRecordingAudio starts a question recording; a second
		// tap stops and saves it because the type is still QUESTION.
		readingRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.QUESTION;
				switchRecordingAudio();
			}
		});
	}

	/**
	 * Shows stop while the question clip records or plays. Otherwise it shows play for a completed
	 * activity and a transparent image for an incomplete one. The button is enabled only once a
	 * recording exists or one is running.
	 */
	private void updateReadingButton() {
		if (mSelectedActivityType == null) {
			return;
		}
		final boolean playingAudioFlag = currentRecordType == AudioType.QUESTION || currentPlayType == AudioType.QUESTION;
		readingPlay.setImageResource(imageResourceForReadingPlayButton(playingAudioFlag, mSelectedActivityType.isCompleted()));
		readingPlay.setEnabled(mSelectedActivityType.hasRecording() || currentRecordType == AudioType.QUESTION);
	}

	/**
	 * Same wiring as the reading panel, for the puzzle panel.
	 */
	private void setupPuzzleLayout() {
		puzzleLayout = (ViewGroup) findViewById(R.id.puzzle_layout);
		puzzleLayout.findViewById(R.id.back_puzzle_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						backFromPuzzle();
					}
				});
		puzzleLayout.findViewById(R.id.settings_label).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						activePopover = PuzzleSettingsPopover.showPopover(
								GameCreatorActivity.this, parentView, v,
								mSelectedActivityType);
					}
				});

		puzzleRecord = (TextView) puzzleLayout
				.findViewById(R.id.puzzle_record_button);
		puzzleTimeLabel = (TextView) puzzleLayout
				.findViewById(R.id.puzzle_record_timer_label);
		puzzleTimeLabel.setVisibility(View.INVISIBLE);

		puzzlePlay = (ImageView) puzzleLayout
				.findViewById(R.id.puzzle_play_button);
		puzzlePlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.QUESTION) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.QUESTION;
					switchCurrentAudioPlay();
				}
			}
		});

		puzzleRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.QUESTION;
				switchRecordingAudio();
			}
		});
	}

	/**
	 * Like updateReadingButton, except that an incomplete puzzle shows the dimmed play glyph
	 * instead of nothing.
	 */
	private void updatePuzzleButton() {
		if (mSelectedActivityType == null) {
			return;
		}
		final boolean playingAudioFlag = currentRecordType == AudioType.QUESTION || currentPlayType == AudioType.QUESTION;
		puzzlePlay.setImageResource(imageResourceForPlayButton(playingAudioFlag, mSelectedActivityType.isCompleted()));
		puzzlePlay.setEnabled(mSelectedActivityType.hasRecording() || currentRecordType == AudioType.QUESTION);
	}

	@Override
	protected void updateViewWithTypeface() {
	}

	/**
	 * Every branch first disables the grid, except NORMAL, which re-enables it. Each branch then
	 * prepares its data, brings in the TraceView when a photo is involved, and slides in its
	 * panel. The new state is stored only at the end, so animateViewIn sees the old one.
	 */
	private void switchToState(State state) {
		Log.e("GameCreatorActivity", "switchToState " + state);
		switch (state) {
		// Leaving all editing: the question adapter is dropped, any recording is cancelled (its
		// file is deleted), playback is paused, the selection is cleared and the photo zooms back
		// into the grid.
		case NORMAL: {
			updatePlayGameButtonState();
			questionAdapterList = null;
			questionsListView.setAdapter(questionAdapterList);
			if (recorder.isRecording()) {
				switchRecordingAudio(true);
			}

			if (audioPlayer.isPlaying()) {
				switchCurrentAudioPlay();
			}

			mSelectedPhoto = null;
			mSelectedQuestion = null;
			mSelectedActivityType = null;
			hideTraceView();
			gridView.setEnabled(true);

			animateViewIn(normalLayout);
			break;
		}
		// Requires mSelectedPhoto. Recording and playback are stopped, and the question and
		// activity selections are cleared so that recordings cannot target them.
		case PHOTO: {
			if (recorder.isRecording()) {
				switchRecordingAudio(true);
			}
			if (audioPlayer.isPlaying()) {
				switchCurrentAudioPlay();
			}
			gridView.setEnabled(false);
			traceView.setEnabled(false);

			mSelectedQuestion = null;
			mSelectedActivityType = null;

			// The photo must be on the TraceView before showTraceView renders its snapshot for the
			// zoom.
			setTraceImageIfNeeded();
			// Each entry to PHOTO builds a fresh adapter over a copy of the photo's questions,
			// picking up any question added since.
			questionAdapterList = new QuestionArrayAdapter(
					GameCreatorActivity.this, mSelectedPhoto.getQuestions());
			questionsListView.setAdapter(questionAdapterList);
			
			showTraceView();
			animateViewIn(nonemptyPhotoLayout);
			break;
		}
		// Requires mSelectedQuestion; the question's saved points are drawn on the photo.
		case QUESTION_AUDIO: {
			gridView.setEnabled(false);
			traceView.setEnabled(false);
			setTraceImageIfNeeded();
			traceView.setShapePoints(mSelectedQuestion.getPoints());
			setupQuestionSublayouts();

			showTraceView();
			animateViewIn(questionAudioLayout);
			break;
		}
		// This is the only state that enables the TraceView, so that the user can draw the answer
		// shape.
		case QUESTION_SHAPE: {
			gridView.setEnabled(false);
			traceView.setEnabled(true);
			setTraceImageIfNeeded();
			setupTraceSublayout();

			showTraceView();
			animateViewIn(traceAnswerLayout);
			break;
		}
		// Reading and puzzle only refresh their buttons; the recording itself stays in
		// mSelectedActivityType.
		case READING: {
			gridView.setEnabled(false);
			traceView.setEnabled(false);
			setTraceImageIfNeeded();

			showTraceView();
			updateReadingButton();
			updateRecordButtonTitle();
			animateViewIn(readingLayout);
			break;
		}
		case PUZZLE: {
			gridView.setEnabled(false);
			traceView.setEnabled(false);
			setTraceImageIfNeeded();

			showTraceView();
			updatePuzzleButton();
			animateViewIn(puzzleLayout);
			break;
		}
		default:
			break;
		}
		currentState = state;
	}

	/**
	 * Decodes the selected photo at the TraceView's current size, and only when no image is set;
	 * hideTraceView clears the image so that the next photo gets its own.
	 */
	private void setTraceImageIfNeeded() {
		if (traceView.getBackgroundImage() == null) {
			traceView.setBackgroundImage(mSelectedPhoto.getImage(
					traceView.getWidth(), traceView.getHeight()).first);
		}
	}

	/**
	 * Returns early when the view is already shown, as when moving between panels of the same
	 * photo; otherwise it zooms a snapshot from the tapped cell, or shows the view at once when no
	 * cell is known. Dimming is turned off only for reading photos.
	 */
	private void showTraceView() {
		traceView.cancelAnimation();
		if (traceView.getVisibility() == View.VISIBLE) {
			return;
		}
		traceView.setShapePoints(null);
		if (mSelectedPhoto != null) {
			traceView.setDrawDim(mSelectedPhoto.getEngineType() != EngineType.READING_ENGINE);
		}

		if (viewToAnimateFrom != null) {
			// Converts the cell's screen position into frame coordinates without padding. For a
			// cell at (300,200), a frame at (50,40), padding of 10 and a size of 200×150, this
			// gives left 260, top 170, right 450 and bottom 310.
			int[] location = { 0, 0 };
			int[] parentlocation = { 0, 0 };
			viewToAnimateFrom.getLocationOnScreen(location);
			relativeLayout.getLocationOnScreen(parentlocation);
			
			int leftPadding = viewToAnimateFrom.getPaddingLeft();
			int rightPadding = viewToAnimateFrom.getPaddingRight();
			int topPadding = viewToAnimateFrom.getPaddingTop();
			int bottomPadding = viewToAnimateFrom.getPaddingBottom();
			
			int left = location[0] - parentlocation[0] + leftPadding;
			int top = location[1] - parentlocation[1] + topPadding;
			animateRect = new Rect(left, top, left + viewToAnimateFrom.getWidth() - rightPadding, top + viewToAnimateFrom.getHeight() - bottomPadding);

			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animatingImageView
					.getLayoutParams();
			lp.leftMargin = animateRect.left;
			lp.topMargin = animateRect.top;
			lp.width = animateRect.right - animateRect.left + 1; // we need to
																	// compensate
																	// 1 pixel
			lp.height = animateRect.bottom - animateRect.top + 1; // we need to
																	// compensate
																	// 1 pixel

			animatingImageView.setImageBitmap(traceView
					.renderCurrentFrame(true));

			// show new view
			rmAnimation = new ResizeMoveAnimation(animatingImageView,
					traceView.getLeft(), traceView.getTop(),
					traceView.getRight(), traceView.getBottom(),
					animateRect.left, animateRect.top, animateRect.right,
					animateRect.bottom);
			rmAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// Only after the zoom ends are the grid hidden and the real TraceView shown, and
				// clearing rmAnimation lets taps through again.
				@Override
				public void onAnimationEnd(Animation animation) {
					animatingImageView.setVisibility(View.INVISIBLE);
					gridView.setVisibility(View.INVISIBLE);
					traceView.setVisibility(View.VISIBLE);
					rmAnimation = null;
				}
			});
			rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
			rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());

			// The fade-in runs first at the cell's position; its end listener starts the
			// resize-move, so the two steps run one after the other.
			fadeInAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					animatingImageView.setVisibility(View.VISIBLE);
					animatingImageView.bringToFront();
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					animatingImageView.startAnimation(rmAnimation);
				}
			});
			fadeInAnimation.setDuration(SCALE_ANIMATION_SPEED);
			fadeInAnimation
					.setInterpolator(new AccelerateDecelerateInterpolator());
			animatingImageView.startAnimation(fadeInAnimation);
		} else {
			// With no cell to zoom from, the swap happens at once.
			traceView.setVisibility(View.VISIBLE);
			gridView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Reverses showTraceView, shrinking a snapshot from the full area back to animateRect from the
	 * last zoom-in; it returns at once when the view is already hidden.
	 */
	private void hideTraceView() {
		if (traceView.getVisibility() == View.INVISIBLE) {
			return;
		}
		traceView.cancelAnimation();
		traceView.setShapePoints(null);
		gridView.notifyDataSetChanged();
		if (viewToAnimateFrom != null) {
			// setup animation views with old bitmap
			animatingImageView
					.setImageBitmap(traceView.renderCurrentFrame(true));
			rmAnimation = new ResizeMoveAnimation(animatingImageView,
					animateRect.left, animateRect.top, animateRect.right,
					animateRect.bottom, traceView.getLeft(), traceView.getTop(),
					traceView.getRight(), traceView.getBottom());
			rmAnimation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					// The grid is shown under the snapshot before the TraceView goes, and the
					// TraceView is hidden 10 ms later.
					gridView.setVisibility(View.VISIBLE);
					animatingImageView.setVisibility(View.VISIBLE);
					animatingImageView.bringToFront();
					// hide the traceView shortly after the animation starts
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							traceView.setVisibility(View.INVISIBLE);
						}
					}, 10);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// After the shrink, the snapshot fades out and then lets go of its bitmap. The
				// TraceView image is set to null so that setTraceImageIfNeeded decodes the next
				// photo.
				@Override
				public void onAnimationEnd(Animation animation) {
					fadeOutAnimation
							.setAnimationListener(new AnimationListener() {
								@Override
								public void onAnimationStart(Animation animation) {
								}

								@Override
								public void onAnimationRepeat(
										Animation animation) {
								}

								@Override
								public void onAnimationEnd(Animation animation) {
									animatingImageView
											.setVisibility(View.INVISIBLE);
									animatingImageView.setImageBitmap(null);
								}
							});
					fadeOutAnimation.setDuration(SCALE_ANIMATION_SPEED);
					fadeOutAnimation
							.setInterpolator(new AccelerateDecelerateInterpolator());
					animatingImageView.startAnimation(fadeOutAnimation);
					traceView.setBackgroundImage(null);
					rmAnimation = null;
				}
			});
			rmAnimation.setDuration(SCALE_ANIMATION_SPEED);
			rmAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
			animatingImageView.startAnimation(rmAnimation);

		} else {
			gridView.setVisibility(View.VISIBLE);
			traceView.setVisibility(View.INVISIBLE);
			traceView.setBackgroundImage(null);
		}
	}

	/**
	 * Chooses the full sublayout only when the question has both its recording and its answer
	 * shape; in the empty layout, the trace-answer button appears once the recording exists.
	 */
	private void setupQuestionSublayouts() {
		if (mSelectedQuestion != null) {
			if (mSelectedQuestion.haveRecording()
					&& mSelectedQuestion.haveAnswerShape()) {
				questionEmptySubLayout.setVisibility(View.GONE);
				questionFullSubLayout.setVisibility(View.VISIBLE);
				updateQuestionFullSublayout();
				updateTraceImage();
			} else {
				questionEmptySubLayout.setVisibility(View.VISIBLE);
				updateEmptyQuestionPlayButtonState();
				questionEmptySubLayout.findViewById(R.id.trace_answer_button)
						.setVisibility(
								mSelectedQuestion.haveRecording() ? View.VISIBLE
										: View.GONE);
				questionFullSubLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The button is enabled first and disabled only when no recording exists and none is running.
	 * So while recording it shows stop and stays enabled even for a new question. With a recording
	 * it shows stop while playing and play otherwise.
	 */
	private void updateEmptyQuestionPlayButtonState() {
		if (mSelectedQuestion != null) {
			int resourceId = R.drawable.play_glyph_;
			emptyQuestionPlayButton.setEnabled(true);
			if (recorder.isRecording()) {
				resourceId = R.drawable.stop_blue;
			} else if (mSelectedQuestion.haveRecording()) {
				if (audioPlayer.isPlaying()) {
					resourceId = R.drawable.stop_blue;
				} else {
					resourceId = R.drawable.play_glyph;
				}
			} else {
				emptyQuestionPlayButton.setEnabled(false);
			}
			emptyQuestionPlayButton.setImageResource(resourceId);
		}
	}

	/**
	 * The stop icon wins while audio is busy; otherwise the second flag picks the normal or dimmed
	 * play glyph.
	 */
	private int imageResourceForPlayButton(boolean playingAudioFlag, boolean enabled) {
		if (playingAudioFlag) {
			return R.drawable.stop_blue;
		} else {
			if (enabled) {
				return R.drawable.play_glyph;
			} else {
				return R.drawable.play_glyph_;
			}
		}
	}
	
	/**
	 * Same as imageResourceForPlayButton, but the incomplete case returns a transparent resource,
	 * which hides the icon.
	 */
	private int imageResourceForReadingPlayButton(boolean playingAudioFlag, boolean enabled) {
		if (playingAudioFlag) {
			return R.drawable.stop_blue;
		} else {
			if (enabled) {
				return R.drawable.play_glyph;
			} else {
				return android.R.color.transparent;
			}
		}
	}

	/**
	 * Ignored during any transition animation. The previously selected photo has
	 * removeEmptyActions called before the selection moves. A photo with no questions and no
	 * activities gets the engine chooser anchored at the tapped cell; question and reading photos
	 * open their panels; any other engine type shows a dialog.
	 */
	private void photoTapped(MutablePhoto photo) {
		if (isAnimationRunning()) {
			return;
		}
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		mSelectedPhoto = photo;

		if (photo.getQuestions().isEmpty()
				&& photo.getActivities().isEmpty()) {
			activePopover = ChooseEnginePopover.showPopover(this, parentView,
					viewToAnimateFrom, new ChooseEngineListener() {

						@Override
						public void readingSelected() {
							showReading();
						}

						@Override
						public void questionSelected() {
							addQuestion();
						}

						@Override
						public void puzzleSelected() {
							showPuzzle();
						}
					});
		} else if (photo.getEngineType() == EngineType.QUESTION_ENGINE) {
			// This photo has questions
			switchToState(State.PHOTO);
		} else if (photo.getEngineType() == EngineType.READING_ENGINE) {
			showReading();
		} else {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(true);
			dialog.setMessage("This feature is not supported. Coming soon...");
			dialog.setPositiveButton("Ok", null);
			dialog.create().show();
		}
	}

	/**
	 * Creates a reading activity only when the photo has none, then always edits the first
	 * activity.
	 */
	private void showReading() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addReadingActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		switchToState(State.READING);
	}

	/**
	 * Creates a puzzle activity only when the photo has none, then always edits the first
	 * activity.
	 */
	private void showPuzzle() {
		if (mSelectedPhoto.getActivities().size() == 0) {
			mSelectedPhoto.addPuzzleActivity();
		}
		mSelectedActivityType = (MutableActivityType) mSelectedPhoto.getActivities().get(0);
		switchToState(State.PUZZLE);
	}

	private void questionTapped(MutableQuestion question) {
		mSelectedQuestion = question;
		switchToState(State.QUESTION_AUDIO);
	}

	private void addQuestion() {
		// The new question is opened at once in the question audio panel.
		questionTapped(mSelectedPhoto.addQuestion());
	}

	/**
	 * Back first closes an attached popover, then is ignored during animations, then leaves any
	 * photo editing for NORMAL, and only from NORMAL saves and goes home.
	 */
	@Override
	public void onBackPressed() {
		if (activePopover != null && activePopover.getParent() != null) {
			activePopover.dissmissPopover(true);
		} else if (isAnimationRunning()) {
			return;
		} else if (mSelectedPhoto != null && currentState != State.NORMAL) {
			mSelectedPhoto.removeEmptyActions();
			switchToState(State.NORMAL);
		} else {
			goHome();
		}
	}

	/**
	 * An animation counts as running between its start and end flags; one never started reports
	 * false. A live zoom is detected by rmAnimation being non-null.
	 */
	private boolean isAnimationRunning() {
		boolean srAnimatioRunning = slideRightAnimation.hasStarted()
				&& !slideRightAnimation.hasEnded();
		boolean slAnimatioRunning = slideLeftAnimation.hasStarted()
				&& !slideLeftAnimation.hasEnded();
		boolean fiAnimatioRunning = fadeInAnimation.hasStarted()
				&& !fadeInAnimation.hasEnded();
		boolean foAnimatioRunning = fadeOutAnimation.hasStarted()
				&& !fadeOutAnimation.hasEnded();
		boolean rmAnimatioRunning = rmAnimation != null;
		return srAnimatioRunning || slAnimatioRunning || fiAnimatioRunning
				|| foAnimatioRunning || rmAnimatioRunning;
	}

	/**
	 * Moves the game to the next cover type through BookCoverType and repaints the background,
	 * scroll view and cover button.
	 */
	public void changeCover() {
		MutableGame game = gameGridAdapter.getGame();
		game.setCoverType(BookCoverType.nextCoverTypeForInt(game
				.getCoverType()));
		updateUIDueToBookCoverType();
	}

	private void updateUIDueToBookCoverType() {
		BookCoverType.Type coverType = BookCoverType
				.typeWithInt(gameGridAdapter.getGame().getCoverType());
		parentView.setBackgroundColor(BookCoverType.colorForType(coverType));
		BookCoverType.setBackgroundResource(scrollView, coverType);
		if (imageView != null) {
			imageView.setImageResource(BookCoverType
					.coverResourceFromInt(gameGridAdapter.getGame()
							.getCoverType()));
		}
	}

	/**
	 * Fits a 4:3 game area to the measured height, centres it, and sizes every panel to the
	 * leftover width. For example, with w=1280, h=800 and 1 px per dp: the window height is 790,
	 * areaW is 1053, the offset is 113, the area spans 113 to 1167, THRESHOLD is 137,
	 * areaLinearLayout is 1417 wide, and each panel is at least 113 wide.
	 */
	private void setupWidth(int w, int h) {
		Log.d("setupWidth", "w: " + w + " h: " + h);
		int widthMenu = (int) Utils.convertDpToPixel(250, this);
		int topMargin = (int) Utils.convertDpToPixel(5, this);
		Rect windowRect = new Rect(0, 0, w, h - topMargin * 2);

		int areaW = (int) (windowRect.height() / 0.75f);
		int offset = Math.max(0, (windowRect.width() - areaW) / 2);

		Rect gameArea = new Rect(windowRect.left + offset, windowRect.top,
				windowRect.width() - offset, windowRect.height());

		int widthGameArea = gameArea.width();
		// On a screen narrow enough for the offset to be 0, THRESHOLD equals the full menu width.
		THRESHOLD = widthMenu - gameArea.left;
		int widthFull = w + (int) THRESHOLD;
		RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(
				widthFull, RelativeLayout.LayoutParams.MATCH_PARENT);
		areaLinearLayout.setLayoutParams(llp);
		findViewById(R.id.pattern_fill_view)
				.setBackgroundResource(R.drawable.tt_pattern);

		RelativeLayout.LayoutParams traceLayoutParams = (RelativeLayout.LayoutParams) traceView
				.getLayoutParams();
		traceLayoutParams.width = widthGameArea;
		traceLayoutParams.height = gameArea.height();
		traceView.setLayoutParams(traceLayoutParams);

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) animatingImageView
				.getLayoutParams();
		lp.width = widthGameArea;
		lp.height = gameArea.height();
		lp.topMargin = topMargin;
		animatingImageView.setLayoutParams(lp);

		RelativeLayout.LayoutParams gameAreaLayoutParams = (RelativeLayout.LayoutParams) gridView
				.getLayoutParams();
		gameAreaLayoutParams.width = widthGameArea;
		gameAreaLayoutParams.height = gameArea.height();
		gridView.setLayoutParams(gameAreaLayoutParams);

		View gridAreaImageView = findViewById(R.id.right_side_image_view);
		RelativeLayout.LayoutParams rightImageLayoutParams = (RelativeLayout.LayoutParams) gridAreaImageView
				.getLayoutParams();
		rightImageLayoutParams.width = w - gameArea.right;
		gridAreaImageView.setLayoutParams(rightImageLayoutParams);

		// The leftover strip to the right of the game area; each panel gets this width or its
		// state's minimum, whichever is larger.
		int leftWidth = w - gameArea.right;
		RelativeLayout.LayoutParams normalLayoutLayoutParams = (RelativeLayout.LayoutParams) normalLayout
				.getLayoutParams();
		normalLayoutLayoutParams.width = Math.max(leftWidth,
				NORMAL_LEFT_OFFSET);
		normalLayout.setLayoutParams(normalLayoutLayoutParams);

		RelativeLayout.LayoutParams questionAudioLayoutParams = (RelativeLayout.LayoutParams) questionAudioLayout
				.getLayoutParams();
		questionAudioLayoutParams.width = Math.max(leftWidth,
				QUESTION_AUDIO_LEFT_OFFSET);
		questionAudioLayout.setLayoutParams(questionAudioLayoutParams);

		RelativeLayout.LayoutParams traceAnswerLayoutParams = (RelativeLayout.LayoutParams) traceAnswerLayout
				.getLayoutParams();
		traceAnswerLayoutParams.width = Math.max(leftWidth,
				QUESTION_PATH_LEFT_OFFSET);
		traceAnswerLayout.setLayoutParams(traceAnswerLayoutParams);

		RelativeLayout.LayoutParams nonemptyPhotoLayoutParams = (RelativeLayout.LayoutParams) nonemptyPhotoLayout
				.getLayoutParams();
		nonemptyPhotoLayoutParams.width = Math.max(leftWidth,
				PHOTO_LEFT_OFFSET);
		nonemptyPhotoLayout.setLayoutParams(nonemptyPhotoLayoutParams);

		RelativeLayout.LayoutParams readingLayoutLayoutParams = (RelativeLayout.LayoutParams) readingLayout
				.getLayoutParams();
		readingLayoutLayoutParams.width = Math.max(leftWidth,
				READING_LEFT_OFFSET);
		readingLayout.setLayoutParams(readingLayoutLayoutParams);

		RelativeLayout.LayoutParams puzzleLayoutLayoutParams = (RelativeLayout.LayoutParams) puzzleLayout
				.getLayoutParams();
		puzzleLayoutLayoutParams.width = Math.max(leftWidth,
				READING_LEFT_OFFSET);
		puzzleLayout.setLayoutParams(puzzleLayoutLayoutParams);

	}

	/**
	 * Shows the music popover over the shared list; save later reads whichever entry is marked
	 * selected.
	 */
	public void musicTapped(View v) {
		activePopover = MusicPopover.showPopover(this, parentView, v, music);
	}

	/**
	 * Saves changes and returns the game's path as RESULT_OK. A game not ready to play is not
	 * saved, and discardGame decides whether to leave.
	 */
	public void goHome() {
		// Save state, then go home
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
		}
		saveGameIfNeeded(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent();
				intent.putExtra(BaseMainActivity.POPULATE_GAME_KEY, gameGridAdapter.getGame()
						.getPath());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}, discardGame);
	}

	/**
	 * Ignored when no photo is selected, as with backFromPuzzle; otherwise the photo's empty
	 * actions are removed and the screen returns to NORMAL.
	 */
	private void backFromReading() {
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
			switchToState(State.NORMAL);
		}
	}

	private void backFromPuzzle() {
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
			switchToState(State.NORMAL);
		}
	}

	/**
	 * After removeEmptyActions, the question list reopens if any questions remain; otherwise the
	 * screen goes back to the grid.
	 */
	private void backFromQuestion() {
		if (mSelectedPhoto != null) {
			mSelectedPhoto.removeEmptyActions();
			if (mSelectedPhoto.haveQuestions()) {
				switchToState(State.PHOTO);
			} else {
				switchToState(State.NORMAL);
			}
		}
	}

	private void backFromPhoto() {
		switchToState(State.NORMAL);
	}

	/**
	 * Returns to the question audio panel; the tracing panel's back button clears the unsaved
	 * shape before calling this.
	 */
	private void backFromTrace() {
		switchToState(State.QUESTION_AUDIO);
	}

	/**
	 * Toggles the grid's edit mode and switches the pencil icon to match.
	 */
	protected void switchEditMode() {
		setEditMode(!gridView.isEditMode());
	}

	protected void setEditMode(boolean editMode) {
		gridView.setEditMode(editMode);
		updateEditButtonState();
	}

	private void switchRecordingAudio() {
		switchRecordingAudio(false);
	}

	/**
	 * Toggles recording of currentRecordType, which the caller sets first; UNDEFINED does nothing.
	 * Playback is stopped first. A running recording is stopped and then saved, or deleted when
	 * cancel is true. Otherwise a new recording starts for that type. The panels are refreshed
	 * afterwards.
	 */
	private void switchRecordingAudio(boolean cancel) {
		if (currentRecordType != AudioType.UNDEFINED) {
			if (currentPlayType != AudioType.UNDEFINED) {
				switchCurrentAudioPlay();
			}
			if (recorder.isRecording()) {
				// All six timer labels are reset and hidden, and the tick chain is removed before
				// the recorder stops.
				String text = "Stop 00:00";
				timeQuestionLabel.setText(text);
				timeFullTraceAnswerLabel.setText(text);
				timeFullTraceQuestionLabel.setText(text);
				timeFullTraceMistakeLabel.setText(text);
				readingTimeLabel.setText(text);
				puzzleTimeLabel.setText(text);

				timeQuestionLabel.setVisibility(View.INVISIBLE);
				timeFullTraceAnswerLabel.setVisibility(View.INVISIBLE);
				timeFullTraceQuestionLabel.setVisibility(View.INVISIBLE);
				timeFullTraceMistakeLabel.setVisibility(View.INVISIBLE);
				readingTimeLabel.setVisibility(View.INVISIBLE);
				puzzleTimeLabel.setVisibility(View.INVISIBLE);
				recordHandler.removeCallbacks(recordTimerRunnable);
				try {
					// An interruption is shown as a dialog, and the path of the record is still
					// used below.
					recorder.stop();
				} catch (InterruptedException e) {
					showError(e.getLocalizedMessage());
				}
				String path = null;
				// The type still names what was started, because the full sublayout disables the
				// other record buttons while one records.
				switch (currentRecordType) {
				case QUESTION: {
					emptyQuestionRecord.setText("Record\nquestion");
					fullQuestionRecord.setText("Question");
					path = recorder.getPathOfRecord();
					if (cancel) {
						new File(path).delete();
					} else {
						// Both save calls run; each acts only when its selection is set. A first
						// question recording moves the screen on to shape tracing.
						saveQuestionRecording(path);
						saveActivityRecording(path);
					}
					updateRecordButtonTitle();
					break;
				}
				case ANSWER: {
					fullAnswerRecord.setText("Answer");
					path = recorder.getPathOfRecord();
					if (cancel) {
						new File(path).delete();
					} else {
						mSelectedQuestion.answerRecordedSuccesfully(path);
					}
					break;
				}
				case WRONG: {
					fullWrongRecord.setText("Mistake");
					path = recorder.getPathOfRecord();
					if (cancel) {
						new File(path).delete();
					} else {
						mSelectedQuestion.wrongAnswerRecordedSuccesfully(path);
					}
					break;
				}
				default:
					break;
				}
				// Reset before the refresh below, so the buttons leave their stop look.
				currentRecordType = AudioType.UNDEFINED;
				fullQuestionRecord.clearAnimation();
				fullAnswerRecord.clearAnimation();
				fullWrongRecord.clearAnimation();
				emptyQuestionRecord.clearAnimation();
				readingRecord.clearAnimation();
				puzzleRecord.clearAnimation();
				if (cancel) {
					Toast.makeText(GameCreatorActivity.this,
							"Recording canceled...", Toast.LENGTH_LONG).show();
				}
			} else {
				try {
					switch (currentRecordType) {
					// A question recording shows the four question timers and blanks the four
					// question record buttons across panels, since reading, puzzle and question
					// audio share the type.
					case QUESTION: {
						timeQuestionLabel.setVisibility(View.VISIBLE);
						timeFullTraceQuestionLabel.setVisibility(View.VISIBLE);
						readingTimeLabel.setVisibility(View.VISIBLE);
						puzzleTimeLabel.setVisibility(View.VISIBLE);

						emptyQuestionRecord.setText(" ");
						fullQuestionRecord.setText(" ");
						readingRecord.setText(" ");
						puzzleRecord.setText(" ");
						// Targets the selected question, or the activity when no question is
						// selected.
						String path = getQuestionRecordingPath();
						recorder.startRecording(path);
						emptyQuestionRecord.startAnimation(fadeAnimation);
						fullQuestionRecord.startAnimation(fadeAnimation);
						readingRecord.startAnimation(fadeAnimation);
						puzzleRecord.startAnimation(fadeAnimation);
						break;
					}
					case ANSWER:
						timeFullTraceAnswerLabel.setVisibility(View.VISIBLE);
						fullAnswerRecord.setText(" ");
						recorder.startRecording(mSelectedQuestion
								.getFutureAnswerRecordingPath());
						fullAnswerRecord.startAnimation(fadeAnimation);
						break;
					case WRONG:
						timeFullTraceMistakeLabel.setVisibility(View.VISIBLE);
						fullWrongRecord.setText(" ");
						recorder.startRecording(mSelectedQuestion
								.getFutureWrongAnswerRecordingPath());
						fullWrongRecord.startAnimation(fadeAnimation);
						break;
					default:
						break;
					}
					// The counter restarts and the first tick comes a second later. If
					// startRecording throws, the timer is never posted.
					secondsCounter = 0;
					recordHandler.postDelayed(recordTimerRunnable, 1000);
				} catch (IOException e) {
					showError(e.getLocalizedMessage());
				}
			}
			updateReadingButton();
			updatePuzzleButton();
			setupQuestionSublayouts();
		}
	}

	/**
	 * Labels both reading and puzzle record buttons according to whether the activity already has
	 * a recording.
	 */
	private void updateRecordButtonTitle() {
		if (mSelectedActivityType != null) {
			String newTitle = mSelectedActivityType.hasRecording() ? "Record Again" : "Record";
			readingRecord.setText(newTitle);
			puzzleRecord.setText(newTitle);
		}
	}

	private String getQuestionRecordingPath() {
		String path = null;
		if (mSelectedQuestion != null) {
			path = mSelectedQuestion.getFutureQuestionRecordingPath();
		} else if (mSelectedActivityType != null) {
			path = mSelectedActivityType.getFutureQuestionRecordingPath();
		}
		return path;
	}

	private void saveActivityRecording(String path) {
		if (mSelectedActivityType != null) {
			mSelectedActivityType.questionRecordedSuccesfully(path);
		}
	}

	/**
	 * Only the first recording of a question moves on to drawing its answer shape and starts the
	 * TraceView animation; re-recording stays in the audio panel.
	 */
	private void saveQuestionRecording(String path) {
		if (mSelectedQuestion != null) {
			boolean wasNew = !mSelectedQuestion.haveRecording();

			mSelectedQuestion.questionRecordedSuccesfully(path);

			if (wasNew) {
				switchToState(State.QUESTION_SHAPE);
				traceView.startAnimation();
			}
		}
	}

	private void showError(String error) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setCancelable(true);
		dialog.setMessage(error);
		dialog.setPositiveButton("Ok", null);
		dialog.create().show();
	}

	/**
	 * Pauses any clip that is playing and resets the type; otherwise plays the file for
	 * currentPlayType, where ANSWER and WRONG need a selected question. Buttons are refreshed
	 * after 100 ms so that isPlaying reflects the change.
	 */
	private void switchCurrentAudioPlay() {
		if (currentPlayType != AudioType.UNDEFINED) {
			if (audioPlayer.isPlaying()) {
				audioPlayer.pause();
				currentPlayType = AudioType.UNDEFINED;
			} else {
				switch (currentPlayType) {
				case QUESTION:
					if (mSelectedQuestion != null) {
						audioPlayer.playSound(mSelectedQuestion
								.getQuestionsRecordingPath());
					} else if (mSelectedActivityType != null) {
						audioPlayer.playSound(mSelectedActivityType
								.getQuestionsRecordingPath());
					}
					break;
				case ANSWER:
					audioPlayer.playSound(mSelectedQuestion
							.getAnswerRecordingPath());
					break;
				case WRONG:
					audioPlayer.playSound(mSelectedQuestion
							.getWrongRecordingPath());
					break;
				default:
					break;
				}
			}
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					updateReadingButton();
					updatePuzzleButton();
					setupQuestionSublayouts();
				}
			}, 100);

		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only successful results count; the drawing screen returns the new image's URI in data.
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_ARTIST: {
				if (data != null) {
					gameGridAdapter.addBitmap(Utils
							.getRotatedBitmapFromFile(Utils.getRealPathFromURI(
									data.getData(), this)));
				}

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						gridView.notifyDataSetChanged();
					}
				});
				break;
			}
			default:
				break;
			}
		}
	}

	/**
	 * The camera output file is deleted first. On screens no larger than normal, the crop popover
	 * is anchored at the edit button instead of the tapped cell, and the cropped bitmap becomes a
	 * new photo.
	 */
	private void showCropPopover(Bitmap photo) {
		// Delete the file, isn't needed anymore
		File file = ImportImagePopover.getCameraOutputFile();
		file.delete();

		if (photo == null) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setCancelable(true);
			dialog.setMessage("Can't get load image.");
			dialog.setPositiveButton("Ok", null);
			dialog.create().show();
		}

		View viewToShowFrom = viewToAnimateFrom;

		if (!Utils.isScreenLargerThanNormal(this)) {
			// on small devices, present the pop-over on the edit button.
			viewToShowFrom = normalLayout.findViewById(R.id.edit_button);
		}
		activePopover = CropImagePopover.showPopover(this, parentView,
				viewToShowFrom, photo, new CropImageListener() {
					@Override
					public void imageCropped(Bitmap croppedBitmap) {
						gameGridAdapter.addBitmap(croppedBitmap);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								gridView.notifyDataSetChanged();
							}
						});
					}
				});
	}

	/**
	 * Wires the home, cover, share, music, play and edit buttons, and marks the normal panel as
	 * the first to appear.
	 */
	private void setupNormalLayout() {
		normalLayout = (ViewGroup) findViewById(R.id.normal_side_layout);
		normalLayout.findViewById(R.id.home_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						goHome();
					}
				});

		imageView = (ImageView) normalLayout.findViewById(R.id.cover_button);
		imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				changeCover();
			}
		});
		mShareImageView = (ImageView) normalLayout
				.findViewById(R.id.shareImageView);
		mShareImageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				shareOrUpdate();
			}
		});
		normalLayout.findViewById(R.id.music_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						musicTapped(v);
					}
				});

		normalLayout.findViewById(R.id.play_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						goPlay();
					}
				});

		normalLayout.findViewById(R.id.edit_button).setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						switchEditMode();
					}
				});

		viewToAppear = normalLayout;
	}

	/**
	 * Saves first, then shares the repository copy of the game. If the game must be uploaded, the
	 * save popup opens; if a login is needed, the login dialog opens and onLogin retries. A game
	 * not ready to play only gets a toast.
	 */
	private void shareOrUpdate() {
		saveGameIfNeeded(new Runnable() {
			@Override
			public void run() {
				String gamePathOfCurrentGame = gameGridAdapter.getGame().getPath();
				final Game game = Repository.getInstance().getItem(gamePathOfCurrentGame);
				ShareUtils.shareGame(mActivityContext, game,
						new ShareListener() {
							@Override
							public void onUploadToServerNeeded() {
								UiManager.getInstance().showSaveGamePopup(
										mActivityContext, parentView, game);
							}

							@Override
							public void onLoginNeeded() {
								LoginManager.getInstance().showLoginDialog(
										mActivityContext);
							}

							@Override
							public void onGetDescriptionStart() {
							}

							@Override
							public void onGetDescriptionFinished() {
							}
						});
			}
		}, null);
	}

	/**
	 * Does nothing until the game can be played; then it saves and starts the preview through
	 * launchGame.
	 */
	private void goPlay() {
		if (canPlayGame()) {
			saveGameIfNeeded(launchGame, null);
		}
	}

	/**
	 * Works only for a game ready to play; otherwise it runs discard, or shows a toast when
	 * discard is null. The music choice and the typed name are applied before isGameChanged is
	 * asked. An unchanged game runs success at once on the caller's thread.
	 */
	private void saveGameIfNeeded(final Runnable success,
			final Runnable discard) {
		if (canPlayGame()) {
			MusicFile selected = null;
			for (MusicFile file : music) {
				if (file.isSelected()) {
					selected = file;
					break;
				}
			}
			if (selected != null) {
				gameGridAdapter.getGame().getAlbum()
						.setMusicFile(selected.getPath());
			}
			gameGridAdapter.getGame().setName(
					gridView.getEditText().getText().toString());
			if (!gameGridAdapter.getGame().isGameChanged()) {
				// no changes - nothing to save
				success.run();
				return;
			}
			final ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setCancelable(false);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Saving changes...");
			progressDialog.show();

			// Saves the game, then updates the repository entry for its path and sets the welcome
			// flag. A NullPointerException or IOException leads to the error dialog, and success
			// runs on the UI thread only after a true result.
			new AsyncTask<Object, String, Boolean>() {
				@Override
				protected Boolean doInBackground(Object... params) {
					try {
						// save changes
						gameGridAdapter.getGame().save(GameCreatorActivity.this);
						Repository.getInstance().createOrUpdateGame(gameGridAdapter.getGame().getPath());
						gameGridAdapter.getGame().shouldWelcomeAnimate = true;
						Log.d(LOG_TAG, "shouldWelcomeAnimate " + gameGridAdapter.getGame().getPath());
					} catch (NullPointerException e) {
						e.printStackTrace();
						return false;
					} catch (IOException e) {
						e.printStackTrace();
						return false;
					}
					return true;
				}

				@Override
				protected void onPostExecute(Boolean boolValue) {
					progressDialog.dismiss();
					if (boolValue) {
						success.run();
					} else {
						showError("Error has occurred while saving game.");
					}
				}
			}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
					(Object[]) null);
		} else if (discard != null) {
			discard.run();
		} else {
			Toast.makeText(GameCreatorActivity.this,
					getResources().getString(R.string.cantShareError),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Opens the player in preview mode for the saved path; launchGame calls it from its polling
	 * thread.
	 */
	private void launchPlayActivity() {
		Intent intent = new Intent(GameCreatorActivity.this, playActivityClass());
		intent.putExtra(PlayGameActivity.GAME_PATH, gameGridAdapter.getGame().getPath());
		intent.putExtra(PlayGameActivity.PREVIEW_MODE, true);
		addFlurryKeyToIntent(intent);
		startActivity(intent);
	}

	/**
	 * Polls every 100 ms on a background thread until the repository copy has loaded or failed,
	 * its album included (the player reads the ready photos at once), then opens the player in
	 * preview mode either way.
	 */
	Runnable launchGame = new Runnable() {
		@Override
		public void run() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					Game game = Repository.getInstance().getItem(gameGridAdapter.getGame().getPath());
					while (!game.isLoadingFailed() && (!game.isLoaded() || game.getAlbum().isLoading())) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					launchPlayActivity();
				}
			}).start();
		}
	};

	/**
	 * An album with no photos (or a null list) closes without asking; otherwise the user must
	 * confirm discarding, and cancel keeps the editor open.
	 */
	Runnable discardGame = new Runnable() {
		@Override
		public void run() {
			if (gameGridAdapter.getGame().getAlbum().getPhotos() == null
					|| gameGridAdapter.getGame().getAlbum().getPhotos().size() == 0) {
				finish();
			} else {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(GameCreatorActivity.this);
				alertDialogBuilder.setTitle("Discard Game?");
				// set dialog message
				alertDialogBuilder
						.setMessage("To save your game, add at least one question to a photo")
						.setCancelable(true)
						.setPositiveButton("Discard", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,	int id) {
								finish();
							}
						})
						.setNegativeButton("Cancel", null);
				AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		}
	};

	/**
	 * Null-safe because switchToState(NORMAL) in onCreate calls it before the adapter exists, and
	 * it then reports false.
	 */
	private boolean canPlayGame() {
		return gameGridAdapter != null && gameGridAdapter.getGame() != null ? gameGridAdapter
				.getGame().isReadyToPlay() : false;
	}

	/**
	 * The play button shows the normal glyph only when the game is ready to play.
	 */
	private void updatePlayGameButtonState() {
		ImageView playButton = (ImageView) normalLayout
				.findViewById(R.id.play_button);
		playButton.setImageResource(imageResourceForPlayButton(false, canPlayGame()));
	}

	private void updateEditButtonState() {
		ImageView editButton = (ImageView) normalLayout
				.findViewById(R.id.edit_button);
		editButton
				.setImageResource(gridView.isEditMode() ? R.drawable.pencil_red
						: R.drawable.pencil_blue);
	}

	/**
	 * Finds both audio sublayouts and their buttons. Each record button sets its AudioType before
	 * toggling. Each play button ends a recording of its own type or toggles playback of that
	 * clip.
	 */
	private void setupQuestionAudioLayout() {
		// side empty layout
		questionAudioLayout = (ViewGroup) findViewById(R.id.question_audio_layout);
		questionEmptySubLayout = (ViewGroup) questionAudioLayout
				.findViewById(R.id.question_audio_record_sublayout);
		questionFullSubLayout = (ViewGroup) questionAudioLayout
				.findViewById(R.id.question_audio_recorded_sublayout);
		questionFullSubLayout.findViewById(R.id.question_audio_done_text_view)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						backFromQuestion();
					}
				});

		questionEmptySubLayout
				.findViewById(R.id.back_question_button)
				.setOnClickListener(
						new OnClickListener() {
							@Override
							public void onClick(View v) {
								backFromQuestion();
							}
						});

		// empty subview
		emptyQuestionPlayButton = (ImageView) questionEmptySubLayout
				.findViewById(R.id.play_question_button);
		// Doubles as the stop button for a question recording in progress.
		emptyQuestionPlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.QUESTION) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.QUESTION;
					switchCurrentAudioPlay();
				}
			}
		});

		timeQuestionLabel = (TextView) questionEmptySubLayout
				.findViewById(R.id.record_question_timer_label);
		timeFullTraceQuestionLabel = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_question_timer_label);
		timeFullTraceAnswerLabel = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_answer_timer_label);
		timeFullTraceMistakeLabel = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_wrong_timer_label);
		timeQuestionLabel.setVisibility(View.INVISIBLE);
		timeFullTraceAnswerLabel.setVisibility(View.INVISIBLE);
		timeFullTraceQuestionLabel.setVisibility(View.INVISIBLE);
		timeFullTraceMistakeLabel.setVisibility(View.INVISIBLE);

		emptyQuestionRecord = (TextView) questionEmptySubLayout
				.findViewById(R.id.record_question_button);

		fullQuestionRecord = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_question_button);
		fullQuestionPlay = (ImageView) questionFullSubLayout
				.findViewById(R.id.full_play_question_button);
		fullAnswerRecord = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_answer_button);
		fullAnswerPlay = (ImageView) questionFullSubLayout
				.findViewById(R.id.full_play_answer_button);
		fullWrongRecord = (TextView) questionFullSubLayout
				.findViewById(R.id.full_record_wrong_button);
		fullWrongPlay = (ImageView) questionFullSubLayout
				.findViewById(R.id.full_play_wrong_button);
		traceShapeImageView = (ImageView) questionAudioLayout
				.findViewById(R.id.question_image_view);

		emptyQuestionRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.QUESTION;
				switchRecordingAudio();
			}
		});

		fullTraceAnswer = (TextView) questionFullSubLayout
				.findViewById(R.id.trace_answer_button_recorded);
		// Lets a question that already has a shape be traced again.
		fullTraceAnswer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchToState(State.QUESTION_SHAPE);
			}
		});

		fullQuestionRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.QUESTION;
				switchRecordingAudio();
			}
		});
		fullQuestionPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.QUESTION) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.QUESTION;
					switchCurrentAudioPlay();
				}
			}
		});
		fullAnswerRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.ANSWER;
				switchRecordingAudio();
			}
		});
		fullAnswerPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.ANSWER) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.ANSWER;
					switchCurrentAudioPlay();
				}
			}
		});
		fullWrongRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				currentRecordType = AudioType.WRONG;
				switchRecordingAudio();
			}
		});
		fullWrongPlay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (currentRecordType == AudioType.WRONG) {
					switchRecordingAudio();
				} else {
					currentPlayType = AudioType.WRONG;
					switchCurrentAudioPlay();
				}
			}
		});
		questionEmptySubLayout.findViewById(R.id.trace_answer_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						switchToState(State.QUESTION_SHAPE);
					}
				});
	}

	/**
	 * updateFullLayoutState enables everything only when idle, and the play icons then follow
	 * their enabled state. While a clip plays or records, only its own pair is re-enabled with a
	 * stop icon. For example, while recording an answer, only answer record and answer play stay
	 * enabled, and the other record icons turn dim.
	 */
	private void updateQuestionFullSublayout() {
		boolean playingAudioFlag = updateFullLayoutState();
		fullQuestionPlay.setImageResource(imageResourceForPlayButton(false, fullQuestionPlay.isEnabled()));
		fullAnswerPlay.setImageResource(imageResourceForPlayButton(false, fullAnswerPlay.isEnabled()));
		fullWrongPlay.setImageResource(imageResourceForPlayButton(false, fullWrongPlay.isEnabled()));
		
		// Recording a new question is blocked while any clip plays.
		emptyQuestionRecord.setEnabled(currentPlayType == AudioType.UNDEFINED);
		if (!playingAudioFlag) {
			switch (currentPlayType) {
			case QUESTION:
				fullQuestionPlay.setEnabled(true);
				fullQuestionPlay.setImageResource(R.drawable.stop_blue);
				break;
			case ANSWER:
				fullAnswerPlay.setEnabled(true);
				fullAnswerPlay.setImageResource(R.drawable.stop_blue);
				break;
			case WRONG:
				fullWrongPlay.setEnabled(true);
				fullWrongPlay.setImageResource(R.drawable.stop_blue);
				break;
			default:
				break;
			}
			switch (currentRecordType) {
			case QUESTION:
				fullQuestionRecord.setEnabled(true);
				fullQuestionPlay.setEnabled(true);
				fullQuestionPlay.setImageResource(R.drawable.stop_blue);
				break;
			case ANSWER:
				fullAnswerRecord.setEnabled(true);
				fullAnswerPlay.setEnabled(true);
				fullAnswerPlay.setImageResource(R.drawable.stop_blue);
				break;
			case WRONG:
				fullWrongRecord.setEnabled(true);
				fullWrongPlay.setEnabled(true);
				fullWrongPlay.setImageResource(R.drawable.stop_blue);
				break;
			default:
				break;
			}
		}
		
		fullQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(
				0,
				fullQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white
						: R.drawable.icon_record_red_white_, 0, 0);
		fullWrongRecord.setCompoundDrawablesWithIntrinsicBounds(
				0,
				fullWrongRecord.isEnabled() ? R.drawable.icon_record_red_white
						: R.drawable.icon_record_red_white_, 0, 0);
		fullAnswerRecord.setCompoundDrawablesWithIntrinsicBounds(
				0,
				fullAnswerRecord.isEnabled() ? R.drawable.icon_record_red_white
						: R.drawable.icon_record_red_white_, 0, 0);
		emptyQuestionRecord.setCompoundDrawablesWithIntrinsicBounds(
				0,
				emptyQuestionRecord.isEnabled() ? R.drawable.icon_record_red_white
						: R.drawable.icon_record_red_white_, 0, 0);
	}

	/**
	 * Returns true only when nothing plays or records, in which case the record buttons are
	 * enabled and the answer and mistake play buttons need their recordings. With no selected
	 * question it returns false and touches nothing.
	 */
	private boolean updateFullLayoutState() {
		boolean playingAudioFlag = false;
		if (mSelectedQuestion != null) {
			playingAudioFlag = !(currentPlayType != AudioType.UNDEFINED || currentRecordType != AudioType.UNDEFINED);
			boolean hasAnswerRecording = mSelectedQuestion.haveAnswerRecording();
			boolean haveWrongRecording = mSelectedQuestion.haveWrongRecording();
			fullQuestionRecord.setEnabled(playingAudioFlag);
			fullQuestionPlay.setEnabled(playingAudioFlag);
			fullAnswerRecord.setEnabled(playingAudioFlag);
			fullAnswerPlay.setEnabled(playingAudioFlag && hasAnswerRecording);
			fullWrongRecord.setEnabled(playingAudioFlag);
			fullWrongPlay.setEnabled(playingAudioFlag && haveWrongRecording);
			fullTraceAnswer.setEnabled(playingAudioFlag);
		}
		return playingAudioFlag;
	}

	/**
	 * Decodes the shape file on each call; a missing path sets a null bitmap, which clears the
	 * view.
	 */
	private void updateTraceImage() {
		Bitmap bitmap = null;
		if (mSelectedQuestion != null
				&& mSelectedQuestion.getShapeImagePath() != null) {
			bitmap = BitmapFactory.decodeFile(mSelectedQuestion.getShapeImagePath());
		}
		traceShapeImageView.setImageBitmap(bitmap);
	}

	/**
	 * Wires the question list panel: done goes back to the grid, edit toggles delete and drag
	 * mode, and add creates a question.
	 */
	private void setupPhotoLayout() {
		nonemptyPhotoLayout = (ViewGroup) findViewById(R.id.photo_side_layout);
		nonemptyPhotoLayout.findViewById(R.id.photo_done_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						backFromPhoto();
					}
				});
		nonemptyPhotoLayout.findViewById(R.id.photo_edit_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// The adapter's edit flag and the list's drag switch are flipped together,
						// so drag handles work only while rows show them.
						questionAdapterList.setEditMode(!questionAdapterList
								.isEditMode());
						questionsListView.setDragEnabled(questionAdapterList
								.isEditMode());
						Log.e("GameCreatorActivity", "photo_edit_button clicked");
					}
				});
		nonemptyPhotoLayout.findViewById(R.id.photo_add_question_button)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						addQuestion();
					}
				});

		questionsListView = (DragSortListView) nonemptyPhotoLayout
				.findViewById(R.id.photo_list_of_question);
		// Dragging stays off until the edit button turns edit mode on.
		questionsListView.setDragEnabled(false);
		// The remove listener is given the removed row's position,
		// which indexes the photo's question list. Both that list and the adapter's copy must lose
		// the question. If the photo ends up with no questions, it drops its engine type and the
		// screen returns to NORMAL.
		questionsListView.setRemoveListener(new DragSortListView.RemoveListener() {
					public void remove(final int which) {
						Log.e("GameCreatorActivity", "remove clicked " + which);
						if (mSelectedPhoto != null) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
									GameCreatorActivity.this);
							alertDialogBuilder.setTitle("Delete Question");
							// set dialog message
							alertDialogBuilder
									.setMessage("Delete this question?")
									.setCancelable(true)
									.setPositiveButton(
											"Yes",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													if (mSelectedPhoto == null) {
														Log.e("GameCreatorActivity",
																"remove clicked mSelectedPhoto is null");
													} else {
														MutableQuestion question = mSelectedPhoto
																.getQuestions()
																.get(which);
														mSelectedPhoto
																.getQuestions()
																.remove(question);
														questionAdapterList
																.remove(question);

														questionAdapterList
																.notifyDataSetChanged();

														mSelectedPhoto
																.setPhotoChanged();

														if (mSelectedPhoto
																.getQuestions()
																.size() == 0) {
															mSelectedPhoto
																	.setEngineType(null);
															switchToState(State.NORMAL);
														}
													}
												}
											})
									.setNegativeButton(
											"Cancel",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int id) {
													// Cancelling rebuilds the adapter from the photo's
													// unchanged list, redrawing every row including the
													// one the remove gesture targeted.
													if (mSelectedPhoto != null) {
														questionAdapterList = new QuestionArrayAdapter(
																GameCreatorActivity.this,
																mSelectedPhoto
																		.getQuestions());
														questionsListView
																.setAdapter(questionAdapterList);
													}
												}
											});

							AlertDialog alertDialog = alertDialogBuilder
									.create();
							alertDialog.show();
						}
					}
				});

		questionsListView.setDragListener(new DragSortListView.DragListener() {

			public void drag(int from, int to) {
				Log.e("GameCreatorActivity", "drag " + from + " " + to);
				// Swaps the same two indexes in both lists at each drag step so they stay in the
				// same order; dragging row 0 onto row 1 exchanges elements 0 and 1 in each list.
				Collections.swap(mSelectedPhoto.getQuestions(), from, to);
				Collections.swap(questionAdapterList.questions, from, to);
				mSelectedPhoto.setPhotoChanged();
			}

		});
		questionsListView.setDropListener(new DragSortListView.DropListener() {
			public void drop(int from, int to) {
				Log.e("GameCreatorActivity", "drop " + from + " " + to);
				// The lists were already reordered during the drag; the drop only redraws.
				questionAdapterList.notifyDataSetChanged();
			}
		});

		questionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,	int index, long id) {
				Log.e("GameCreatorActivity", "onItemClick " + index);
				// Rows open their question only outside edit mode, and the question comes from the
				// adapter's copy.
				if (!questionAdapterList.isEditMode()) {
					questionTapped(questionAdapterList.getItem(index));
				}
			}
		});
	}

	// This is list's adapter...**************************
	private static class QuestionArrayAdapter extends ArrayAdapter<MutableQuestion> {
		/**
		 * When true, rows show drag and delete handles instead of the disclosure indicator.
		 */
		private boolean editMode = false;
		/**
		 * A copy of the photo's list made in the constructor, so every removal or reorder has to
		 * be applied to both lists.
		 */
		List<MutableQuestion> questions;

		/**
		 * The superclass gets no items, so the count, item and remove overrides all work on the
		 * copy instead.
		 */
		public QuestionArrayAdapter(Context context, List<MutableQuestion> result) {
			super(context, R.layout.question_list_cell);
			this.questions = new ArrayList<MutableQuestion>(result);
		}

		public int getCount() {
			return this.questions.size();
		}

		public MutableQuestion getItem(int position) {
			return this.questions.get(position);
		}

		/**
		 * Removes from the copy without notifying; the caller calls notifyDataSetChanged.
		 */
		public void remove(MutableQuestion object) {
			this.questions.remove(object);
		}

		/**
		 * Inflates a cell only when none is recycled, wraps it and fills it from the question at
		 * the position; it returns null when no parent is given.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Log.e("GameCreatorActivity", "getView " + position + " " + this);
			View view = null;

			if (parent != null) {
				QuestionCellWrapper wrapper;
				if (convertView == null) {
					LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
					convertView = inflater.inflate(R.layout.question_list_cell,	null);
					wrapper = new QuestionCellWrapper(convertView);
					convertView.setTag(wrapper);
				} else {
					wrapper = new QuestionCellWrapper(convertView);
				}

				wrapper.updateWithQuestion(getItem(position), editMode);
				view = convertView;
			}
			return view;
		}

		public boolean isEditMode() {
			return editMode;
		}

		/**
		 * Redraws only on an actual change, so that the handles appear or disappear.
		 */
		public void setEditMode(boolean editMode) {
			boolean changed = this.editMode != editMode;
			this.editMode = editMode;
			if (changed) {
				notifyDataSetChanged();
			}
		}
	}

	private static class QuestionCellWrapper {
		Question question;
		ImageView previewImageView;
		View moveView;
		View deleteView;
		View disclosureView;

		QuestionCellWrapper(View cell) {
			this.previewImageView = (ImageView) cell.findViewById(R.id.question_preview);
			this.moveView = cell.findViewById(R.id.drag_handle);
			this.deleteView = cell.findViewById(R.id.click_remove);
			this.disclosureView = cell.findViewById(R.id.disclosure_indicator);
		}

		/**
		 * Loads the question's shape image as its preview, or the app icon when it has no shape
		 * path. Edit mode shows the drag and delete views and hides the disclosure indicator.
		 */
		void updateWithQuestion(Question q, boolean editMode) {
			Bitmap bitmap;
			if (this.question != q) {
				if (q.getShapeImagePath() != null) {
					bitmap = BitmapFactory.decodeFile(q.getShapeImagePath());
				} else {
					bitmap = BitmapFactory.decodeResource(previewImageView.getResources(), R.drawable.tt_icon);
				}
				this.previewImageView.setImageBitmap(bitmap);
			}
			this.moveView.setVisibility(editMode ? View.VISIBLE : View.GONE);
			this.deleteView.setVisibility(editMode ? View.VISIBLE : View.GONE);
			this.disclosureView.setVisibility(editMode ? View.GONE : View.VISIBLE);
		}
	}

	// *************************************************
	private void setupQuestionShapeLayout() {
		// Wires the tracing panel: back discards the drawn shape and returns to audio; Done stores
		// the points and an image cropped from the photo.
		traceAnswerLayout = (ViewGroup) findViewById(R.id.trace_answer_side_layout);
		traceAnswerLayout.findViewById(R.id.back_trace_image_view)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						traceView.cleanShape();
						backFromTrace();
					}
				});
		traceAnswerLayout.findViewById(R.id.trace_done_text_view)
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Checked before saving, so that a first shape leads to the question list
						// while a redrawn shape returns to the audio panel.
						boolean firstShape = !mSelectedQuestion.haveAnswerShape();
						// get cropped shape image from traceView and original photo
						Bitmap bitmap = traceView.getShapeImage(mSelectedPhoto.getImage(1024, 768).first);
						mSelectedQuestion.setPoints(traceView.getShapePoints());
						mSelectedQuestion.saveShapeImage(bitmap);
						if (firstShape) {
							switchToState(State.PHOTO);
						} else {
							backFromTrace();
						}
					}
				});
	}

	/**
	 * Enables Done only while a shape exists and picks its green or dimmed checkmark. It also
	 * attaches a listener that replays the TraceView animation unless one is already running.
	 */
	private void setupTraceSublayout() {
		TextView traceDone = (TextView) traceAnswerLayout.findViewById(R.id.trace_done_text_view);
		traceDone.setEnabled(traceView.hasShape());
		traceDone.setCompoundDrawablesWithIntrinsicBounds(0, traceDone.isEnabled() ? R.drawable.checkmark_green : R.drawable.checkmark_green_, 0, 0);

		traceAnswerLayout.findViewById(R.id.trace_answer_label).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!traceView.isAnimating()) {
					traceView.startAnimation();
				}
			}
		});
	}

	/**
	 * Selecting a photo records its cell so the zoom starts there; deleting removes the photo from
	 * the album's list. Tapping the add-photo cell opens the drawing screen for a result.
	 */
	private void setupGridView() {
		gridView = (GameCreatorGrid) findViewById(R.id.movable_grid);
		gridView.setGameAction(new GameEdit() {
			@Override
			public void selectPhoto(MutablePhoto photo, View selectedView) {
				viewToAnimateFrom = selectedView;
				photoTapped(photo);
			}

			@Override
			public void deletePhoto(MutablePhoto photo) {
				gameGridAdapter.getGame().getAlbum().getPhotos().remove(photo);
			}
		});

		gridView.setClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PhotoViewWrapper wrapper = (PhotoViewWrapper) v.getTag();
				if (wrapper.isAddPhotoView()) {
					Intent artistIntent = new Intent(
							GameCreatorActivity.this, getArtistActivityClass());
					artistIntent.putExtra(ArtistActivity.EXTRA_NEW_GAME, false);
					startActivityForResult(artistIntent, REQUEST_CODE_ARTIST);
				}
			}
		});
		gridView.setBackgroundColor(Color.LTGRAY);
	}

	/**
	 * A null game makes the adapter start a new game; otherwise it edits the given one.
	 */
	private void setupGameGridAdapter(MutableGame game) {
		if (game == null) {
			gameGridAdapter = new GameCreatorGridAdapter(GameCreatorActivity.this);
		} else {
			gameGridAdapter = new GameCreatorGridAdapter(GameCreatorActivity.this, game);
		}
		gridView.setAdapter(gameGridAdapter);
	}

	@SuppressWarnings("unused")
	private void showImportImagePopover(View view, int topPosition, int leftPosition) {
		activePopover = ImportImagePopover.showPopover(this, parentView, view,
				topPosition, leftPosition);
		viewToAnimateFrom = view;
	}

	/**
	 * The first measure sizes every area through setupWidth. After the first layout pass, the
	 * screen switches to NORMAL once more so that the scroll uses measured sizes, and the listener
	 * then removes itself.
	 */
	private void setupScrollView() {
		scrollView = (HorizontalScrollView) findViewById(R.id.swipeLeftScrollView);
		scrollView.setBackgroundColor(Color.RED);
		scrollView.setMeasureListener(new OnMeasureListener() {
			@Override
			public void measureInvoked(boolean initialMeasure, int widthMeasureSpec, int heightMeasureSpec) {
				if (initialMeasure) {
					setupWidth(MeasureSpec.getSize(widthMeasureSpec),
							MeasureSpec.getSize(heightMeasureSpec));
				}
			}
		});
		scrollView.setScrollingEnabled(false);
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				switchToState(State.NORMAL);
				scrollView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
		});
	}

	// ////////////////////////Animations//////////////////////////
	private void animateViewIn(ViewGroup viewToAnimate) {
		// A panel on screen slides out first, and its end listener scrolls and brings the new one
		// in. With none on screen, the scroll uses currentState, which still holds the state
		// before the switch.
		viewToAppear = viewToAnimate;
		if (viewToDiasappear != null) {
			viewToDiasappear.startAnimation(slideLeftAnimation);
		} else {
			scrollView.smoothScrollTo(
					scrollView.getMaxScrollAmount() - getMinOffset(currentState),
					0);
			viewToAppear.startAnimation(slideRightAnimation);
		}
	}
	
	/**
	 * Each listener is attached once to the shared animations. Panels are disabled while they
	 * move. Three hundred milliseconds after a panel arrives it is re-enabled, and all button
	 * states are refreshed.
	 */
	private void setupAnimations() {
		slideLeftAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				Utils.setViewGroupEnabled(viewToDiasappear, false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Scrolls so that the current state's panel fits; for example, at a density of 2,
				// a 250 dp menu less PHOTO's 150 dp gives a scroll of 200 px.
				int widthMenu = (int) Utils.convertDpToPixel(250, GameCreatorActivity.this);
				int minOffset = getMinOffset(currentState);
				int offset = widthMenu - minOffset;
				scrollView.smoothScrollTo(offset, 0);

				if (viewToAppear != null) {
					// The new panel slides in 300 ms after the scroll starts.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							viewToAppear.startAnimation(slideRightAnimation);
						}
					}, 300);
				}
				// The outgoing panel is hidden and cleared, so the next animateViewIn knows
				// whether a panel still has to slide out.
				viewToDiasappear.setVisibility(View.INVISIBLE);
				viewToDiasappear = null;
			}
		});

		slideRightAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				viewToAppear.setVisibility(View.VISIBLE);
				Utils.setViewGroupEnabled(viewToAppear, false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The panel that just arrived becomes the one to slide out on the next switch.
				viewToDiasappear = viewToAppear;
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						Utils.setViewGroupEnabled(viewToAppear, true);
						updateFullLayoutState();
						updateEmptyQuestionPlayButtonState();
						updatePlayGameButtonState();
						setupTraceSublayout();
						updateReadingButton();
						updatePuzzleButton();
					}
				}, 300);
			}
		});
	}

	/**
	 * Closes the screen and removes every observer from the game and its album, so that load
	 * notifications stop reaching this activity.
	 */
	private void cancelLoadingGame(final MutableGame editingGame) {
		finish();
		editingGame.deleteObservers();

		if (editingGame.getAlbum() != null) {
			editingGame.getAlbum().deleteObservers();
		}
	}

	/**
	 * Marks as selected the first music file whose path matches the album's file, ignoring case;
	 * other entries keep their flags.
	 */
	private void updateMusicList(final MutableGame editingGame) {
		if (music != null && !music.isEmpty()) {
			for (MusicFile file : music) {
				if (file.getPath().equalsIgnoreCase(editingGame.getAlbum().getMusicFile())) {
					file.setSelected(true);
					break;
				}
			}
		}
	}

	@Override
	public void onLogin() {
		shareOrUpdate();
	}

	@Override
	public void onLogout() {
	}

}
