package com.alvovan.lib.repository;

import android.content.Context;

import java.io.File;

/**
 * Where the games are kept on the device.
 */
public class SettingsWrapper {

    /**
     * The games folder, {@code <files dir>/games}: one subfolder per game. Set by {@link #init}.
     */
    public static String DESTINATION_FOLDER;

    /**
     * Points DESTINATION_FOLDER at the games folder of this app and creates the folder.
     */
    public static void init(Context context) {
        File folder = new File(context.getFilesDir(), "games");
        folder.mkdirs();
        DESTINATION_FOLDER = folder.getAbsolutePath();
    }
}
