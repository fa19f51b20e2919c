package com.alvovan.lib.managers;

import android.content.Context;

/**
 * Set up with the other managers at start. The screens that show server images load them
 * themselves, so it holds nothing yet.
 */
public class ImageManager {

    public static void init(Context context) {
    }
}
