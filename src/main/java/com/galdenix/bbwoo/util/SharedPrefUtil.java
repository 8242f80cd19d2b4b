/*
 * Opens a private preference file by name on every call through the kept context, so nothing is
 * cached and each method sees the current contents. Readers return fixed defaults for missing
 * keys. Writers commit synchronously, so the value is on disk when the call returns and an
 * immediate read sees it.
 */
package com.galdenix.bbwoo.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Reads and writes named preference files. Missing keys read as null, 0 or 0L.
 */
public class SharedPrefUtil {
    /**
     * Kept for the object's lifetime and used only to open preference files.
     */
    private Context mContext;

    public SharedPrefUtil(Context context) {
        mContext = context;
    }

    private SharedPreferences getPreferences(String file) {
        return mContext.getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    /**
     * Returns a copy of every entry in the file; an unknown file gives an empty map.
     */
    public Map<String, ?> getData(String file) {
        return getPreferences(file).getAll();
    }

    public String getStringData(String file, String key) {
        return getPreferences(file).getString(key, null);
    }

    /**
     * Reading a key stored with another type, such as a string through getIntData, throws
     * ClassCastException from SharedPreferences.
     */
    public int getIntData(String file, String key) {
        return getPreferences(file).getInt(key, 0);
    }

    public long getLongData(String file, String key) {
        return getPreferences(file).getLong(key, 0L);
    }

    /**
     * Merges the map into the file: keys not in the map keep their values, so the session token
     * that SessionManager keeps in "profile" survives a profile save. A null value removes its key.
     */
    public void savePreference(String file, Map<String, ?> data) {
        // All puts go into one editor and one commit, so the whole map is written together.
        SharedPreferences.Editor editor = getPreferences(file).edit();
        for (Map.Entry<String, ?> entry : data.entrySet()) {
            Object value = entry.getValue();
            if (value == null) {
                editor.remove(entry.getKey());
            } else if (value instanceof Integer) {
                editor.putInt(entry.getKey(), (Integer) value);
            } else if (value instanceof Long) {
                editor.putLong(entry.getKey(), (Long) value);
            } else if (value instanceof Boolean) {
                editor.putBoolean(entry.getKey(), (Boolean) value);
            } else {
                // Any other type is stored as its toString text: a Double 1.5 becomes "1.5" and
                // must be read back with getStringData.
                editor.putString(entry.getKey(), value.toString());
            }
        }
        editor.commit();
    }

    public void updatePreference(String file, String key, String value) {
        getPreferences(file).edit().putString(key, value).commit();
    }

    public void updatePreference(String file, String key, int value) {
        getPreferences(file).edit().putInt(key, value).commit();
    }

    public void updatePreference(String file, String key, long value) {
        getPreferences(file).edit().putLong(key, value).commit();
    }

    public void clearPreferences(String file) {
        getPreferences(file).edit().clear().commit();
    }
}
