/*
 * Compares dotted version texts numerically, part by part, and reports whether the device runs
 * Android O (API 26) or later.
 */
package com.galdenix.bbwoo.util;

import android.os.Build;

public class Version {

    /**
     * True when dotted version v1 is newer than v2, e.g. "1.10.0" against "1.9". Missing or
     * non-numeric parts count as 0, so an empty v1 is never newer.
     */
    public static boolean compareVersion(String v1, String v2) {
        String[] p1 = v1.split("\\.");
        String[] p2 = v2.split("\\.");
        // Parts are compared as numbers, not text, so "1.10" beats "1.9" and "1.2" equals "1.2.0".
        // The first differing part decides, and equal versions give false. A null v1 or v2 throws
        // at split.
        for (int i = 0; i < Math.max(p1.length, p2.length); i++) {
            int n1 = i < p1.length ? toNumber(p1[i]) : 0;
            int n2 = i < p2.length ? toNumber(p2[i]) : 0;
            if (n1 != n2) {
                return n1 > n2;
            }
        }
        return false;
    }

    private static int toNumber(String part) {
        try {
            return Integer.parseInt(part.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static boolean hasVersionO() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
