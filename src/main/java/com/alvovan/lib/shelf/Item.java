/*
 * One shelf entry backed either by a Game or by a fixed name, drawable resource and action string.
 * When a game is set, its album name, cover image and path take the place of the stored values,
 * and only game-backed items report that they can be moved.
 */
package com.alvovan.lib.shelf;

import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.alvovan.lib.repository.model.Game;

public class Item {

    private String name;
    private int drawable;
    private String action;
    private Game game;

    public String getName() {
        return game!= null ? game.getAlbum().getName() : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Drawable getDrawable(Resources res) {
        // A fixed item's drawable field must hold a valid resource id, since it is passed straight
        // to getDrawable.
        return game != null ? new BitmapDrawable(game.coverImage()) : res.getDrawable(drawable);
    }

    public Item(String name, int drawable, String action) {
        this.name = name;
        this.drawable = drawable;
        this.action = action;
    }

    public Item(Game game) {
        this.game = game;
    }

    public String getAction() {
        return game!= null ? game.getPath() : action;
    }

    public boolean shouldMove() {
        return game != null;
    }
}
