package com.alvovan.lib.particle;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps particle images decoded and scaled once per resource and height. Bitmaps are shared by all
 * particles that use them, so a purge only drops the references and never recycles.
 */
public class ScaledImageCache {

    private static final Map<String, Bitmap> cache = new HashMap<String, Bitmap>();

    /**
     * The image keeps its aspect ratio; a 60x80 drawable asked for at height 120 becomes 90x120.
     */
    public static synchronized Bitmap getScaledImage(Resources resources, int resId, int height) {
        String key = resId + ":" + height;
        Bitmap result = cache.get(key);
        if (result == null) {
            Bitmap source = BitmapFactory.decodeResource(resources, resId);
            int width = Math.max(1, source.getWidth() * height / source.getHeight());
            result = Bitmap.createScaledBitmap(source, width, height, true);
            if (result != source) {
                source.recycle();
            }
            cache.put(key, result);
        }
        return result;
    }

    public static synchronized void purgeCache() {
        cache.clear();
    }
}
