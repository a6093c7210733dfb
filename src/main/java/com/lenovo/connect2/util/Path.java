package com.lenovo.connect2.util;

import com.google.common.base.Strings;

import java.io.File;

/**
 * Path helpers on the local file system.
 */
public final class Path {
    private Path() {
    }

    /**
     * Joins two parts with one separator; an empty part gives the other.
     */
    public static String combine(String first, String second) {
        if (Strings.isNullOrEmpty(first)) {
            return second;
        }
        if (Strings.isNullOrEmpty(second)) {
            return first;
        }
        boolean firstEnds = first.endsWith(File.separator);
        boolean secondStarts = second.startsWith(File.separator);
        if (firstEnds && secondStarts) {
            return first + second.substring(1);
        }
        return firstEnds || secondStarts ? first + second : first + File.separator + second;
    }

    /**
     * Makes the folder and its parents where needed, and says whether it exists.
     */
    public static boolean createDirectory(String path) {
        File directory = new File(path);
        return directory.isDirectory() || directory.mkdirs();
    }
}
