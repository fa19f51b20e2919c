package com.alvovan.lib.repository;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import xmlwise.Plist;

/**
 * Writes game folders in the on-disk format and waits for background loading in tests.
 */
public class GameFolders {

    /**
     * A game "Farm", cover type 3, in folder {@code name} of the games folder. Its photo files
     * come in reverse order: photo0 (order 1) is a question photo with the questions "dog"
     * (order 1, points (10,20) (30,40)) and "cow" (order 2); photo1 (order 0) is a puzzle with
     * fun mode, flat style and no shape shown.
     */
    public static String writeFarmGame(String name) throws IOException {
        File game = new File(SettingsWrapper.DESTINATION_FOLDER, name);
        Map<String, Object> questionPhoto = photo(game, "photo0", "", 1);
        questionPhoto.put("questions", new ArrayList<Object>(Arrays.asList(
                question(game, "photo0", "cow", 2, 5f), question(game, "photo0", "dog", 1, 10f))));
        Map<String, Object> puzzlePhoto = photo(game, "photo1", "P", 0);
        Map<String, Object> extendedInfo = map("funMode", true, "showShape", false, "ShapePuzzleTheme", "Flat");
        puzzlePhoto.put("activities", new ArrayList<Object>(Arrays.asList(map(
                "extendedInfo", Plist.toPlist(extendedInfo).getBytes("UTF-8"),
                "shapes", new ArrayList<Object>(),
                "filePathIntroRecording", file(game, "photo1/activity0/activity0.aac"),
                "folderPath", "photo1/activity0",
                "order", 0))));
        Plist.storeObject(map("name", "Farm", "coverType", 3, "isRetina", 0, "folderPath", name,
                "photos", new ArrayList<Object>(Arrays.asList(questionPhoto, puzzlePhoto))),
                new File(game, "albumModal.plist").getPath());
        return game.getAbsolutePath();
    }

    private static Map<String, Object> photo(File game, String folder, String engineType, int order) throws IOException {
        return map("filePathImage", file(game, folder + "/image.png"), "filePathImageThumb", folder + "/thumb.png",
                "engineType", engineType, "order", order, "folderPath", folder, "questions", new ArrayList<Object>());
    }

    private static Map<String, Object> question(File game, String folder, String name, int order, float x) throws IOException {
        String shape = folder + "/" + name + ".plist";
        writePoints(new File(game, shape), new float[] {0, x, 2 * x}, new float[] {1, 3 * x, 4 * x});
        return map("Name", name, "order", order, "filePathShape", shape,
                "filePathShapeImage", file(game, folder + "/" + name + ".png"),
                "filePathQuestionRecording", file(game, folder + "/" + name + ".aac"));
    }

    /**
     * A game of the given pages in folder {@code name}; the pages come from {@link #page}.
     */
    @SafeVarargs
    public static String writeGame(String name, Map<String, Object>... pages) throws IOException {
        File game = new File(SettingsWrapper.DESTINATION_FOLDER, name);
        Plist.storeObject(map("name", name, "coverType", 0, "isRetina", 0, "folderPath", name,
                "photos", new ArrayList<Object>(Arrays.asList(pages))), new File(game, "albumModal.plist").getPath());
        return game.getAbsolutePath();
    }

    /**
     * Page {@code order} of the game folder, of the engine marker, with a 1024x768 picture (real
     * PNG) and its activities.
     */
    @SafeVarargs
    public static Map<String, Object> page(File game, int order, String engineType, Map<String, Object>... activities) throws IOException {
        String folder = "photo" + order;
        Map<String, Object> page = photo(game, folder, engineType, order);
        page.put("filePathImage", picture(game, folder + "/image.png", 1024, 768));
        page.put("filePathImageThumb", picture(game, folder + "/thumb.png", 64, 48));
        page.put("activities", new ArrayList<Object>(Arrays.asList(activities)));
        return page;
    }

    /**
     * An activity of the page folder with the extended info, the intro recording (a relative path
     * or null) and its shapes.
     */
    @SafeVarargs
    public static Map<String, Object> activity(String folder, Map<String, Object> extendedInfo, String recording,
            Map<String, Object>... shapes) throws IOException {
        Map<String, Object> activity = map("extendedInfo", Plist.toPlist(extendedInfo).getBytes("UTF-8"),
                "shapes", new ArrayList<Object>(Arrays.asList(shapes)), "folderPath", folder + "/activity0", "order", 0);
        if (recording != null) {
            activity.put("filePathIntroRecording", recording);
        }
        return activity;
    }

    /**
     * A square shape at (x, y) of the given side in picture points, saved as {@code name}.plist,
     * with its recording (relative path) and extended info.
     */
    public static Map<String, Object> shape(File game, String name, int order, float x, float y, float side,
            String recording, Map<String, Object> extendedInfo) throws IOException {
        writePoints(new File(game, name + ".plist"), new float[] {0, x, y}, new float[] {1, x + side, y},
                new float[] {1, x + side, y + side}, new float[] {1, x, y + side}, new float[] {4, x, y});
        return map("extendedInfo", Plist.toPlist(extendedInfo).getBytes("UTF-8"), "filePath", name + ".plist",
                "filePathRecording1", recording, "folderPath", name, "order", order);
    }

    /**
     * A PNG picture: the left half red, the right half blue.
     */
    public static String picture(File game, String relativePath, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        Canvas canvas = new Canvas(bitmap);
        canvas.clipRect(width / 2, 0, width, height);
        canvas.drawColor(Color.BLUE);
        File file = new File(game, relativePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        return relativePath;
    }

    /**
     * Each point is {type, x, y}.
     */
    public static void writePoints(File file, float[]... points) throws IOException {
        List<Object> entries = new ArrayList<Object>();
        for (float[] point : points) {
            byte[] bytes = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putFloat(point[1]).putFloat(point[2]).array();
            entries.add(map("type", (int) point[0], "points", bytes));
        }
        file.getParentFile().mkdirs();
        Plist.storeObject(entries, file.getPath());
    }

    /**
     * Creates a small file at the relative path and returns the path.
     */
    public static String file(File game, String relativePath) throws IOException {
        File file = new File(game, relativePath);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[] {1, 2, 3});
        out.close();
        return relativePath;
    }

    public static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
