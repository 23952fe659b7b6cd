/*
 * Keeps one mutable CacheItem per uri. Writes create an entry on first use, while reads of an
 * unknown uri fall back to CacheItem.empty() without adding one. Status writes are reported to
 * statusListener. save and load store the entries as a HashMap snapshot with Java serialization,
 * so CacheItem must stay serializable, and a loaded map starts with no listeners.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache index of one cache file: each track uri mapped to its CacheItem. AudioCacheService
 * holds the live map; AudioCacheSaver and AudioCacheLoader write and read it as the app's private
 * file of that name. The entries sit in a ConcurrentHashMap, since the saver reads them on its
 * worker thread.
 */
public class AudioCacheMap {

    /**
     * The map calls this when it deletes a cached file. A failure is reported with the file path
     * in the message.
     */
    public interface FileDeleteListener {
        void onFileDeleted(String uri, String path, boolean success);
    }

    /** A shared placeholder that AudioCacheService replaces by a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    ItemStatusListener statusListener;
    FileDeleteListener deleteListener;
    /**
     * ConcurrentHashMap rejects null keys, so a null uri throws NullPointerException in every
     * accessor.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(FileDeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    /**
     * The entry of the uri, created when the map does not track it yet.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Folds the other map's entries into this one. They are the live ones, so they replace this
     * map's entries for the same uri.
     */
    public void merge(AudioCacheMap other) {
        // putAll shares the other map's CacheItem objects instead of copying them, so later writes
        // through either map change the same entry. Uris present only in this map are kept.
        items.putAll(other.items);
    }

    /**
     * Like every setter, this creates the entry when it is missing, so writing to an unknown uri
     * starts tracking it.
     */
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).cached = downloaded;
    }

    public void setFilename(String uri, String filename) {
        item(uri).fileName = filename;
    }

    /**
     * Every status change goes to the status listener, which marks the map dirty for saving.
     */
    public void setStatus(String uri, CacheItem.CacheState status) {
        item(uri).state = status;
        // The listener is read once into a local, so a concurrent change to null between the check
        // and the call cannot cause a NullPointerException.
        ItemStatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(uri, status);
        }
    }

    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).state;
    }

    /**
     * The uri's entry, or an empty one when the map does not track it.
     */
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An untracked uri is not added here, so isTracked stays false after this read.
        return item != null ? item : CacheItem.empty();
    }

    public boolean isTracked(String uri) {
        return items.containsKey(uri);
    }

    /**
     * Only the downloaded flag counts; whether the file still exists is the caller's check.
     */
    public boolean isCached(String uri) {
        return getItem(uri).cached;
    }

    /**
     * The full path of the uri's file in the cache directory, or "" when it has no file name.
     */
    public String getFilePath(String uri) {
        String fileName = getItem(uri).fileName;
        if (fileName == null || fileName.length() == 0) {
            return "";
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * An audio folder in the app's cache directory on external storage (where
     * Context.getExternalCacheDir points), spelled out because the map has no Context.
     */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.mivorio.dev850235.app981650/cache/audio").getPath();
    }

    /**
     * The name the URL suggests, behind the uri's hash, so tracks of the same name from different
     * places do not share a file.
     */
    public String generateFilename(String uri) {
        // Example: a uri with hashCode 255 whose name is song.mp3 gives "ff_song.mp3". A negative
        // hash prints as eight hex digits, so -1 gives "ffffffff_".
        return Integer.toHexString(uri.hashCode()) + "_" + URLUtil.guessFileName(uri, null, null);
    }

    /**
     * Writes the entries to the app's private file of that name.
     */
    void save(Context context, String filename) throws IOException {
        // MODE_PRIVATE replaces any earlier file with the same name.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            // The snapshot is a HashMap, the type that load casts back to, and the live map may
            // keep changing while it is copied.
            out.writeObject(new HashMap<String, CacheItem>(items));
        } finally {
            // Closing the object stream also closes the file stream, and this runs even when
            // writeObject throws.
            out.close();
        }
    }

    /**
     * Reads the map that save wrote. A missing file throws FileNotFoundException.
     */
    @SuppressWarnings("unchecked")
    static AudioCacheMap load(Context context, String filename) throws IOException, ClassNotFoundException {
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            // A file whose object is not a Map throws ClassCastException here.
            map.items.putAll((Map<String, CacheItem>) in.readObject());
            return map;
        } finally {
            in.close();
        }
    }
}
