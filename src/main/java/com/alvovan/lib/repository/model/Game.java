package com.alvovan.lib.repository.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

import com.alvovan.lib.repository.StateObservable;
import com.alvovan.lib.repository.model.loader.GameXmlRepresentation;

import java.io.File;

/**
 * A game on disk: its folder holds albumModal.plist. Loading the game reads the plist into its
 * album; loading the album then loads the photos.
 */
public class Game extends StateObservable {

    public static final String ALBUM_FILE = "albumModal.plist";

    public static final String COVER_IMAGE_FILE = "shareImage.png";

    /**
     * Games are made for a 1024x768 screen.
     */
    private static final int GAME_WIDTH = 1024;
    private static final int GAME_HEIGHT = 768;

    protected String path;

    protected Album album;

    protected Integer coverType;

    public GameMetaInfo metaInfo = new GameMetaInfo();

    public boolean shouldWelcomeAnimate;

    private String fullDescription;

    private boolean shouldLoadAlbum;

    public Game() {
    }

    /**
     * The store pk is known at once, before loading: the app hands a game to the server calls
     * (description, upload check) as soon as the repository finds its folder.
     */
    public Game(String path) {
        this.path = path;
        this.metaInfo = GameMetaInfo.loadFromFolder(path);
    }

    public Album getAlbum() {
        return album;
    }

    public String getPath() {
        return path;
    }

    /**
     * The album's name; null while the game is not loaded.
     */
    public String getName() {
        return getAlbum() != null ? getAlbum().getName() : null;
    }

    public void setName(String name) {
        if (getAlbum() != null) {
            getAlbum().setName(name);
        }
    }

    public Integer getCoverType() {
        return coverType;
    }

    public void setCoverType(Integer coverType) {
        this.coverType = coverType;
    }

    public boolean isReadyToPlay() {
        return getAlbum() != null && getAlbum().isReadyToPlay();
    }

    public void setFullDescription(String fullDescription) {
        this.fullDescription = fullDescription;
    }

    /**
     * The largest 4:3 game rect that fits in the window rect, centred in it.
     */
    public Rect gameAspectFit(Rect windowRect) {
        float scale = Math.min((float) windowRect.width() / GAME_WIDTH, (float) windowRect.height() / GAME_HEIGHT);
        int width = Math.round(GAME_WIDTH * scale);
        int height = Math.round(GAME_HEIGHT * scale);
        int left = windowRect.left + (windowRect.width() - width) / 2;
        int top = windowRect.top + (windowRect.height() - height) / 2;
        return new Rect(left, top, left + width, top + height);
    }

    /**
     * The cover that the last save wrote; null when there is none.
     */
    public Bitmap coverImage() {
        return BitmapFactory.decodeFile(path + File.separator + COVER_IMAGE_FILE);
    }

    /**
     * Like prepareAsync(); with true the album is loaded too, as soon as the game is loaded.
     */
    public LoadingTask prepareAsync(boolean withAlbum) {
        if (withAlbum) {
            shouldLoadAlbum = true;
            if (isLoaded() && album != null) {
                album.prepareAsync();
            }
        }
        return prepareAsync();
    }

    @Override
    protected LoadingTask createLoadingTask() {
        return new LoadingTask(this) {

            private Album loadedAlbum;
            private GameMetaInfo loadedMetaInfo;

            @Override
            protected State doInBackground(Void... params) {
                loadedAlbum = GameXmlRepresentation.loadWithPath(path + File.separator + ALBUM_FILE);
                loadedMetaInfo = GameMetaInfo.loadFromFolder(path);
                return loadedAlbum != null ? State.LOADED : State.LOADING_FAILED;
            }

            @Override
            protected void onPostExecute(State result) {
                metaInfo = loadedMetaInfo;
                if (loadedAlbum != null) {
                    album = loadedAlbum;
                    if (album.getCoverType() != null) {
                        coverType = album.getCoverType();
                    }
                    // The album starts before the game is marked loaded, so observers of the game
                    // find it loading.
                    if (shouldLoadAlbum) {
                        album.prepareAsync();
                    }
                }
                super.onPostExecute(result);
            }
        };
    }
}
