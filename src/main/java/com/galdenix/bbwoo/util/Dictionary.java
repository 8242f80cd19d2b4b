/*
 * Turns stored numeric choices into display strings taken from Android string-array resources.
 * Both lookups load an array the first time it is needed and keep it in a static cache keyed by
 * resource id, then index into it. getItem counts from 1, treats 0 or less as unset, and falls
 * back to NO_RESULT. getPreferenceItem counts from 0 and falls back to NO_PREFERENCE. The
 * multi-item helpers run getItem over a list of indexes and drop the misses. The cache is never
 * cleared, so strings stay as they were first loaded even if the resources later resolve to other
 * text, such as after a locale change.
 */
package com.galdenix.bbwoo.util;

import android.content.res.Resources;

import com.galdenix.bbwoo.BBWooApp;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Dictionary {
    public static final String NO_PREFERENCE = "No preference";
    public static final String NO_RESULT = "Ask me";

    /**
     * Holds one entry per resource id, added on first use and kept for the life of the process.
     * Both lookups share it, so an array loaded by one is reused by the other.
     */
    private static Map<Integer, LinkedList<String>> dictionaryCache = new HashMap<>();

    public static String getItem(int resId, int idx) {
        // Returning here, before the try block, skips loading the resource when no answer was
        // chosen.
        if (idx <= 0) {
            return NO_RESULT;
        }

        try {
            if (!dictionaryCache.containsKey(resId)) {
                String[] array = BBWooApp.getInstance().getResources().getStringArray(resId);
                LinkedList<String> list = new LinkedList<>();
                for (String item : array) {
                    list.add(item);
                }
                dictionaryCache.put(resId, list);
            }
            LinkedList<String> items = dictionaryCache.get(resId);
            // The index is shifted down by 1. With a 3-item array, idx 1 gives item 0, idx 3 gives
            // the last item, and idx 4 gives NO_RESULT.
            if (idx - 1 < items.size()) {
                return items.get(idx - 1);
            } else {
                return NO_RESULT;
            }
        } catch (Resources.NotFoundException e) {
            // A missing resource id is never cached, so each later call with it tries the load
            // again.
            return NO_RESULT;
        }
    }

    /**
     * Counts from 0, unlike getItem, and has no lower-bound check. A negative idx passes the idx <
     * size test, and LinkedList.get then throws IndexOutOfBoundsException.
     */
    public static String getPreferenceItem(int resId, int idx) {
        try {
            if (!dictionaryCache.containsKey(resId)) {
                String[] array = BBWooApp.getInstance().getResources().getStringArray(resId);
                LinkedList<String> list = new LinkedList<>();
                for (String item : array) {
                    list.add(item);
                }
                dictionaryCache.put(resId, list);
            }
            LinkedList<String> items = dictionaryCache.get(resId);
            if (idx < items.size()) {
                return items.get(idx);
            } else {
                return NO_PREFERENCE;
            }
        } catch (Resources.NotFoundException e) {
            return NO_PREFERENCE;
        }
    }

    /**
     * The output keeps the order of idxList. Indexes that miss are dropped, so the array can be
     * shorter than the list.
     */
    public static String[] getMultiItems(int resId, List<Integer> idxList) {
        return getMultiItemList(resId, idxList).toArray(new String[0]);
    }

    public static List<String> getMultiItemList(int resId, List<Integer> idxList) {
        LinkedList<String> items = new LinkedList<>();
        for (Integer idx : idxList) {
            String item = Dictionary.getItem(resId, idx);
            // Misses are filtered by text, so a real entry whose text is exactly "Ask me" is
            // dropped too. A null idxList, or a null element in it, throws NullPointerException.
            if (!Dictionary.NO_RESULT.equals(item)) {
                items.add(item);
            }
        }
        return items;
    }
}
