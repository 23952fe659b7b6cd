/*
 * Static answers to cache questions: the two switches are constants, and storage writability is
 * read from the external storage state on every call.
 */
package com.mivorio.dev850235.app981650;

import android.os.Environment;

/**
 * The cache rules that AudioCacheService and the screens' cache sync ask about. The app has no
 * setting for them: downloaded files are kept and queued downloads are started again. The cache
 * directory lies on external storage, so it is writable while that storage is mounted.
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    /** Downloaded files are kept and count as cached while they exist. */
    public static boolean isCacheEnabled() {
        return true;
    }

    /** A track left QUEUED is downloaded again by the cache sync. */
    public static boolean isAutoDownloadEnabled() {
        return true;
    }

    public static boolean isStorageWritable() {
        // Only MEDIA_MOUNTED counts; a read-only mount reports MEDIA_MOUNTED_READ_ONLY and gives
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
