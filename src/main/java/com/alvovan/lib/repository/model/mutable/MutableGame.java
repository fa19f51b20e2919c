package com.alvovan.lib.repository.model.mutable;

import android.content.Context;
import android.util.Log;

import com.alvovan.lib.repository.model.Album;
import com.alvovan.lib.repository.model.Game;
import com.alvovan.lib.repository.model.Photo;
import com.alvovan.lib.repository.model.Question;

import java.io.File;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

/**
 * A mutable version of the game model<br/>
 * This class is being used in the process of making a game by the user.
 *
 */
public class MutableGame extends Game {

	private MutableAlbum mutableAlbum;
	
	/**
	 * Create new game with a new album
	 */
	public static MutableGame createNewGame() {
		 
		MutableGame mutableGame = new MutableGame();
		// The new album gets fresh random ids and its own folder.
		mutableGame.mutableAlbum = new MutableAlbum();
		
		double dRand = Math.random()  * 100;
		// Math.random() * 100 lies in [0, 100), the cast gives 0..99, and % 10 gives a cover type
		// of 0..9.
		Integer iRand =  (int)dRand % 10;
		mutableGame.setCoverType(iRand);
		
		return mutableGame;
	}

	/**
	 * Create a mutable game for editing an existing game at the given path
	 */
	public static MutableGame editGameWithPath(final String path) {

		final MutableGame game = new MutableGame();

		// The game stays loading until the whole chain below finishes.
		game.setLoading();

		game.path = path;

		// Chain: the game loads, then the super album loads. Once every question is loaded, a
		// mutable copy is made at the game path and prepared, and the copy's load state then
		// drives the game's.
		game.addObserver(new Observer() {

			@Override
			public void update(Observable observable, Object data) {

				if (game.isLoaded()) {
					// Removed at the game's first load, so the load that the mutable album later
					// reports does not start the chain again.
					game.deleteObserver(this);

					if (game.getSuperAlbum() != null) {

						game.getSuperAlbum().addObserver(new Observer() {

							@Override
							public void update(Observable observable, Object data) {

								boolean tmpAllQuestionsLoaded = allQuestionsLoaded(game);

								if (game.getSuperAlbum().isLoaded() && tmpAllQuestionsLoaded) {
									Log.e("EidtGame", "Album prepeared");
									// Removed before building the copy, so later notifications do
									// not create it again.
									game.getSuperAlbum().deleteObserver(this);

									game.mutableAlbum = new MutableAlbum(game.getSuperAlbum(), game.getPath());
									// Registered before prepareAsync so no load notification is
									// missed.
									game.mutableAlbum.addObserver(new Observer() {
										@Override
										public void update(Observable o, Object arg) {
											if (game.mutableAlbum.isLoaded()) {
												Log.e("EidtGame", "mutable album loaded");
												game.setLoaded();
											} else {
												Log.e("EidtGame", "mutable album not loaded");
												game.setLoading();
											}
										}
									});

									game.mutableAlbum.fillPhotosWith(game.getSuperAlbum(), game.getPath());

									game.mutableAlbum.prepareAsync();

								} else {
									Log.e("EidtGame", "not all questions loaded");
									game.setLoading();
								}
							}
						});

						// The observer above is attached before preparing, for the same reason.
						game.getSuperAlbum().prepareAsync();

					} else {
						Log.e("EidtGame", "Super Album is null");
					}
				} else {
					Log.e("EidtGame", "Game not loaded");
				}
			}
		});
		game.prepareAsync(true);
		
		double dRand = Math.random()  * 100;
		Integer iRand =  (int)dRand % 10;
		game.setCoverType(iRand);
		return game;
	}

	/**
	 * A question counts as loaded when it has points or its shape file is missing
	 */
	private static boolean allQuestionsLoaded(MutableGame game) {
		boolean result = true;

		if(game.getSuperAlbum().isLoaded() && game.getSuperAlbum().getPhotos() != null){
			photoLoop:
				for(Photo photo : game.getSuperAlbum().getPhotos()){
					if(photo.getQuestions() != null){
						for (Question question : photo.getQuestions()) {
							// A question whose shape file is missing does not hold up loading. The
							// labeled break stops at the first question that is still loading. No
							// photos means true.
							boolean broke = question.getShapePath()
                                    == null
									|| !new File(game.getPath() + File.separator + question.getShapePath()).exists();
							boolean isLoaded = question.getPoints() != null && question.getPoints().size() > 0;

							result = result && (isLoaded || broke);

							if(!result) break photoLoop;
						}
					}
				}
		}

		return result;
	}


	@Override
	public MutableAlbum getAlbum() {
		return mutableAlbum; 
	}

	@Override
	public void setCoverType(Integer coverType) {
		// The album may still be null while loading, in which case no change is marked.
		if(this.coverType != coverType && getAlbum() != null) {
			getAlbum().setAlbumChanged();
		}
		super.setCoverType(coverType);
	}
	
	public Album getSuperAlbum() {
		return album;
	}

	/**
	 * Save the mutable game to local storage
	 */
	public void save(Context context) throws NullPointerException, IOException {
		// The album writes the cover type, so it is copied over before saving.
		mutableAlbum.setCoverType(getCoverType());
		mutableAlbum.save(context);
		path = mutableAlbum.getPath();
	}

	@Override
	public boolean isReadyToPlay() {
		return mutableAlbum == null ? false : mutableAlbum.isReadyToPlay();
	}
	
	public boolean isGameChanged() {
		return getAlbum() != null && getAlbum().isAlbumChanged();
	}
}
