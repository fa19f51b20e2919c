package com.alvovan.lib.repository.model;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The background music that comes with the app, kept in the assets' music folder. A track's
 * path is its path inside the assets, as the album stores it.
 */
public class BackgroundMusic {

    private static final String MUSIC_FOLDER = "music";

    public static class MusicFile {

        private final String path;

        private boolean selected;

        public MusicFile(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    /**
     * Every track of the music folder, none selected; null when the folder cannot be read.
     */
    public static List<MusicFile> createListOfMusic(Context context) {
        String[] names;
        try {
            names = context.getAssets().list(MUSIC_FOLDER);
        } catch (IOException e) {
            Log.e("BackgroundMusic", "Can't list music", e);
            return null;
        }
        List<MusicFile> music = new ArrayList<MusicFile>();
        for (String name : names) {
            music.add(new MusicFile(MUSIC_FOLDER + "/" + name));
        }
        return music;
    }
}
