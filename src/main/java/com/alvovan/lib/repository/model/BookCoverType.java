package com.alvovan.lib.repository.model;

import android.graphics.Color;
import android.view.View;

import com.alvovan.lib.R;

/**
 * The look of a game book: the colour of its cover and of the background it is played on. A
 * game keeps its cover type as an Integer, taken modulo the number of types.
 */
public class BookCoverType {

    public enum Type {

        RED(R.drawable.book_red, R.drawable.book_red_pattern, Color.rgb(0xE5, 0x39, 0x35)),

        BLUE(R.drawable.book_blue, R.drawable.book_blue_pattern, Color.rgb(0x1E, 0x88, 0xE5)),

        GREEN(R.drawable.book_green, R.drawable.book_green_pattern, Color.rgb(0x43, 0xA0, 0x47)),

        YELLOW(R.drawable.book_yellow, R.drawable.book_yellow_pattern, Color.rgb(0xFD, 0xD8, 0x35)),

        PINK(R.drawable.book_pink, R.drawable.book_pink_pattern, Color.rgb(0xEC, 0x40, 0x7A)),

        PURPLE(R.drawable.book_purple, R.drawable.book_purple_pattern, Color.rgb(0x8E, 0x24, 0xAA)),

        /**
         * No pattern: the background is the plain colour.
         */
        WHITE(R.drawable.book_white, 0, Color.rgb(0xFA, 0xFA, 0xFA));

        private final int coverResource;
        private final int patternResource;
        private final int color;

        Type(int coverResource, int patternResource, int color) {
            this.coverResource = coverResource;
            this.patternResource = patternResource;
            this.color = color;
        }
    }

    /**
     * A null cover type is the first type.
     */
    public static Type typeWithInt(Integer coverType) {
        int index = coverType == null ? 0 : coverType;
        return Type.values()[Math.abs(index) % Type.values().length];
    }

    public static int colorForType(Type type) {
        return type.color;
    }

    /**
     * Paints the view with the type's pattern, or its colour when it has none.
     */
    public static void setBackgroundResource(View view, Type type) {
        if (type.patternResource != 0) {
            view.setBackgroundResource(type.patternResource);
        } else {
            view.setBackgroundColor(type.color);
        }
    }

    public static Integer nextCoverTypeForInt(Integer coverType) {
        return (typeWithInt(coverType).ordinal() + 1) % Type.values().length;
    }

    public static int coverResourceFromInt(Integer coverType) {
        return typeWithInt(coverType).coverResource;
    }
}
