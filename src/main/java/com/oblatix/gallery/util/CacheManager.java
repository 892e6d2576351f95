/*
 * Maps a cache name to a folder in the app's cache directory and empties such folders.
 */
package com.oblatix.gallery.util;

import android.content.Context;

import java.io.File;

/** Named cache folders under the app's cache directory. */
public class CacheManager {
    public static File getCacheDir(Context context, String name) {
        // Only builds the File. The folder is not created here.
        return new File(context.getCacheDir(), name);
    }

    /** Deletes every entry of a named cache. */
    public static void clearCache(Context context, String name) {
        File[] files = getCacheDir(context, name).listFiles();
        // listFiles gives null when the folder is missing or unreadable, and that case counts as
        // already empty. Only plain files and empty subfolders are deleted.
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
    }
}
