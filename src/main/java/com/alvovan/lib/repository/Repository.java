package com.alvovan.lib.repository;

import com.alvovan.lib.repository.model.Game;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The games in SettingsWrapper.DESTINATION_FOLDER: every subfolder holding albumModal.plist, in
 * the order of the folder names. The folder is read again on every call; a game keeps its object
 * (and loading state) while its folder stays.
 */
public class Repository {

    private static Repository instance;

    private List<Game> games = new ArrayList<Game>();

    public static synchronized Repository getInstance() {
        if (instance == null) {
            instance = new Repository();
        }
        return instance;
    }

    public synchronized List<Game> getItems() {
        refresh();
        return new ArrayList<Game>(games);
    }

    /**
     * The game whose folder is the path; null when there is none.
     */
    public synchronized Game getItem(String path) {
        refresh();
        return findGame(path);
    }

    /**
     * The game after the one at the path; the last is followed by the first.
     */
    public synchronized Game getNextItem(String path) {
        refresh();
        if (games.isEmpty()) {
            return null;
        }
        int index = games.indexOf(findGame(path));
        return games.get((index + 1) % games.size());
    }

    /**
     * A game just saved at the path: a fresh object replaces the old one and starts loading, with
     * its album.
     */
    public synchronized Game createOrUpdateGame(String path) {
        refresh();
        Game game = new Game(path);
        Game old = findGame(path);
        if (old != null) {
            games.set(games.indexOf(old), game);
        } else {
            games.add(game);
        }
        game.prepareAsync(true);
        return game;
    }

    private Game findGame(String path) {
        for (Game game : games) {
            if (game.getPath().equals(path)) {
                return game;
            }
        }
        return null;
    }

    private void refresh() {
        List<Game> found = new ArrayList<Game>();
        File[] folders = SettingsWrapper.DESTINATION_FOLDER != null ? new File(SettingsWrapper.DESTINATION_FOLDER).listFiles() : null;
        if (folders != null) {
            Arrays.sort(folders);
            for (File folder : folders) {
                if (new File(folder, Game.ALBUM_FILE).isFile()) {
                    String path = folder.getAbsolutePath();
                    Game game = findGame(path);
                    found.add(game != null ? game : new Game(path));
                }
            }
        }
        games = found;
    }
}
