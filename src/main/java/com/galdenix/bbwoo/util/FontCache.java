/*
 * Keeps one Typeface per asset file name for the whole process, so views asking for the same font
 * share one loaded object.
 */
package com.galdenix.bbwoo.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Typefaces loaded once from the app's assets by file name, e.g. "bustr_normal.ttf".
 */
public class FontCache {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because the HashMap is shared by all callers; a name with no such asset fails
     * inside createFromAsset and nothing is cached.
     */
    public static synchronized Typeface getTypeface(String name, Context context) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getApplicationContext().getAssets(), name);
            cache.put(name, typeface);
        }
        return typeface;
    }
}
