/*
 * Models a screen's track list and the cursor moving through it, and how that list is built and
 * stored. Playlist holds the tracks, the current index and the shuffle and repeat modes, and next,
 * previous and shuffle move the index. PlaylistExpander gathers tracks from parallel resource
 * arrays, downloading M3U entries for playlist-type rows; build() turns the result into a new
 * Playlist whose asset folder comes from the name. PlaylistFile writes every field except
 * playbackState as one JSON object and reads it back in two steps, load and then getPlaylist.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One screen's list of tracks with its current index, shuffle and repeat modes and playback
 * state. The activity, its adapter and AudioService share one instance, so they see one current
 * index. PlaylistExpander builds it from a screen's four track arrays, and PlaylistFile keeps it
 * as JSON in app-private storage.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    public enum AdvanceReason { MANUAL }

    /**
     * The owning activity's class name.
     */
    public String id;
    /**
     * The playlist key, "AudioNNN/playlist_...". The part before the last slash is the asset
     * folder.
     */
    public String name;
    /**
     * Asset sub-folder the asset tracks' uris are relative to; empty for none.
     */
    public String audioFolder = "";
    /**
     * When the tracks were built (epoch ms). Saving keeps it, so a saved file ages from its
     * expansion, not from its last save.
     */
    public long timestamp;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Never null: a playlist can be saved before any service state is copied into it.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /**
     * Each instance owns its own list, because build() and getPlaylist both fill new lists;
     * shuffle reorders it in place.
     */
    public List<AudioItem> tracks = new ArrayList<>();
    /**
     * -1 means no current track.
     */
    public int currentIndex = -1;

    /**
     * True when any entry's type is a playlist that must be fetched and expanded at run time. The
     * type alone tells, so the files array is not read.
     */
    static boolean isExpandable(Context context, int trackTypesResId, int trackFilesResId) {
        // Returns at the first PLAYLIST row; an empty types array returns false.
        for (String type : context.getResources().getStringArray(trackTypesResId)) {
            if (AudioItem.TrackType.parse(type) == AudioItem.TrackType.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called before a playlist is handed to the service. The model needs no preparation, so
     * there is nothing to do.
     */
    static void ensureInitialized() {
    }

    public int size() {
        return tracks.size();
    }

    /**
     * Returns null for an index out of range.
     */
    public AudioItem getItem(int index) {
        // Guards tracks.get, which would throw for -1 or for an index past the end.
        return isValidIndex(index) ? tracks.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Any index is stored, even one with no item.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Looks the item up by identity; -1 if absent.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            // Compares references, so an equal but distinct AudioItem is not found; this lets
            // shuffle find the very item that was current even when two tracks share a uri.
            if (tracks.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            // A null uri matches nothing, and the first match wins when uris repeat.
            if (uri != null && uri.equals(tracks.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same logical playlist (same id), even as another instance. False for null.
     */
    public boolean isSamePlaylist(Playlist other) {
        // Two instances with null ids count as the same only when they are one object.
        return other != null && (other == this || (id != null && id.equals(other.id)));
    }

    /**
     * The same playlist with the same tracks in the same order.
     */
    public boolean isEqualTo(Playlist other) {
        return isSamePlaylist(other) && hasSameOrder(other);
    }

    /**
     * The same instance, or the same tracks in the same order.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        // Items are compared position by position with AudioItem.areSame, so order matters: [a, b]
        // and [b, a] differ.
        if (other == null || other.tracks.size() != tracks.size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!AudioItem.areSame(tracks.get(i), other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Reorders the tracks at once; the current track stays current at its new index.
     */
    public void shuffle() {
        AudioItem current = getCurrentItem();
        Collections.shuffle(tracks);
        // With no current track the index stays -1 after shuffling.
        if (current != null) {
            currentIndex = indexOf(current);
        }
    }

    /**
     * Moves to the next track. Past the last one it wraps to the first only when repeating all
     * tracks; a manual skip moves on even when one track repeats. Returns false when it stays.
     */
    public boolean next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return false;
        }
        // From -1 the first call lands on 0, so next() also starts at the first track. With three
        // tracks and ALL_TRACKS, index 2 wraps to 0. With OFF or ONE_TRACK, index 2 stays where it
        // is and the call returns false.
        int index = currentIndex + 1;
        if (index >= tracks.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = 0;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Moves to the previous track, wrapping to the last one only when repeating all tracks.
     * Returns false when it stays.
     */
    public boolean previous() {
        if (tracks.isEmpty()) {
            return false;
        }
        // From index 0, or from -1 with no current track, this falls below zero. ALL_TRACKS then
        // wraps to the last index, 4 for five tracks; any other mode returns false.
        int index = currentIndex - 1;
        if (index < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            index = tracks.size() - 1;
        }
        currentIndex = index;
        return true;
    }

    /**
     * Builds a playlist. A screen sets the key, id, source and modes and either adds its track
     * arrays (addTracks) or leaves the tracks empty for its playlist manager to expand. The
     * manager's expander fetches each playlist entry on its worker thread and adds the entries as
     * tracks; cancel() stops it from another thread.
     */
    public static class PlaylistExpander {
        /**
         * Used in milliseconds for both the connect and the read timeout of each playlist fetch.
         */
        private static final int TIMEOUT_MILLIS = 10000;

        public String id;
        public String name;
        public PlaylistSource source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * The tracks expand adds to; a manager copies the prototype's.
         */
        public List<AudioItem> tracks;
        public int currentIndex = -1;

        /**
         * Volatile so that a thread calling cancel, or polling isPending and isRunning, sees the
         * worker thread's updates.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        /**
         * Holds the connection of the fetch in progress so that cancel() on another thread can
         * disconnect it; null between fetches.
         */
        private volatile HttpURLConnection connection;
        private boolean failed;

        /**
         * A screen's builder; the context is not kept.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds one track per index of the four parallel arrays.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int trackTypesResId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(trackTypesResId));
        }

        /**
         * Adds one track per index of the four parallel arrays; a playlist entry is fetched and
         * its entries become the tracks. A fetch that fails, unless cancelled, makes build()
         * return null.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            pending = false;
            running = true;
            // Tracks already set are kept and the new rows go into a copy, so the list a caller
            // assigned is not changed.
            List<AudioItem> result = tracks != null ? new ArrayList<>(tracks) : new ArrayList<AudioItem>();
            // Cancellation is checked before each row: rows after a cancel are skipped, and the
            // tracks gathered so far are still stored below.
            for (int i = 0; i < files.length && !cancelled; i++) {
                // All four arrays are read at the same index, so each must be at least as long as
                // files.
                AudioItem.TrackType type = AudioItem.TrackType.parse(trackTypes[i]);
                if (type == AudioItem.TrackType.PLAYLIST) {
                    try {
                        // A failed or cancelled fetch adds nothing for that row, and the loop
                        // moves on to the next row.
                        result.addAll(fetchEntries(files[i], descriptions[i]));
                    } catch (IOException e) {
                        failed = !cancelled;
                    } catch (RuntimeException e) {
                        // cancel() disconnects from another thread, which can leave the JDK's
                        // connection half torn down; anything else is a real fault.
                        if (!cancelled) {
                            throw e;
                        }
                    }
                } else {
                    result.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // Assigned only after the loop, so tracks never shows a list that is still being
            // filled.
            tracks = result;
            running = false;
            return this;
        }

        /**
         * Reads an M3U playlist: "#EXTINF:seconds,title" names the next uri; a length of -1
         * marks a live stream.
         */
        private List<AudioItem> fetchEntries(String playlistUrl, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            // Stored before the request is made so that cancel() can cut it off while it connects
            // or reads.
            connection = http;
            http.setConnectTimeout(TIMEOUT_MILLIS);
            http.setReadTimeout(TIMEOUT_MILLIS);
            List<AudioItem> entries = new ArrayList<>();
            // The reader is closed by try-with-resources, and finally disconnects and clears the
            // field, on every exit including exceptions.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"))) {
                String title = null;
                boolean live = false;
                String line;
                // A cancel is seen between lines.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text after #EXTINF: and before the comma is the length.
                        // "#EXTINF:-1,Radio One" gives a live entry titled Radio One, while
                        // "#EXTINF:215" with no comma gives a file with no title.
                        live = line.substring(8, comma < 0 ? line.length() : comma).trim().equals("-1");
                        title = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (!line.isEmpty() && !line.startsWith("#")) {
                        // Relative lines resolve against the playlist URL: the line song.mp3 in a
                        // list at .../a/list.m3u becomes .../a/song.mp3.
                        String uri = new URL(base, line).toString();
                        // An entry that has no #EXTINF title is named by its uri.
                        entries.add(new AudioItem(uri, title != null ? title : uri, description,
                                live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE));
                        // Reset so that one #EXTINF line describes only the uri right after it.
                        title = null;
                        live = false;
                    }
                }
            } finally {
                http.disconnect();
                connection = null;
            }
            return entries;
        }

        /**
         * Stops a running expansion: the entry being fetched is cut off.
         */
        public void cancel() {
            cancelled = true;
            // Read once into a local, because fetchEntries may set the field to null between the
            // check and the disconnect.
            HttpURLConnection http = connection;
            if (http != null) {
                http.disconnect();
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * The playlist, or null when an entry could not be fetched. Its asset folder is the
         * key's folder part.
         */
        public Playlist build() {
            if (failed) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            // The slash must be past position 0. AudioNNN/playlist_x gives the folder AudioNNN,
            // while a name with no slash, or with only a leading one, gives none.
            int slash = name != null ? name.lastIndexOf('/') : -1;
            playlist.audioFolder = slash > 0 ? name.substring(0, slash) : "";
            playlist.timestamp = System.currentTimeMillis();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            if (tracks != null) {
                // Copied, so later changes to the expander's list do not reach the playlist.
                playlist.tracks = new ArrayList<>(tracks);
            }
            // Passed on as it is, without being checked against the track count.
            playlist.currentIndex = currentIndex;
            return playlist;
        }
    }

    /**
     * Loads or saves a playlist as JSON in app-private storage. cancelMode is set from another
     * thread and stops a load between reads.
     */
    public static class PlaylistFile {
        public enum CancelMode { NONE, CANCELLED }

        private enum Progress { PENDING, RUNNING, DONE, FAILED }

        /**
         * Written by another thread; load checks it before each read and again before parsing.
         */
        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * The loaded file's playlist timestamp.
         */
        public long timestamp;

        /**
         * Volatile so that pollers on other threads see the worker thread's progress changes.
         */
        private volatile Progress progress = Progress.PENDING;
        private Playlist playlist;
        /**
         * Parsed by load and kept for getPlaylist, which reads from it and never reopens the file.
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is not a
         * playlist leaves isFailed() true.
         */
        public void load(Context context, String fileName) throws IOException {
            progress = Progress.RUNNING;
            try {
                StringBuilder text = new StringBuilder();
                try (Reader reader = new InputStreamReader(context.openFileInput(fileName), "UTF-8")) {
                    char[] buffer = new char[4096];
                    int count;
                    // A cancel stops between 4096-character reads, and the text read so far is
                    // dropped because parsing is skipped.
                    while (!isCancelled() && (count = reader.read(buffer)) != -1) {
                        text.append(buffer, 0, count);
                    }
                }
                if (!isCancelled()) {
                    json = new JSONObject(text.toString());
                    // The timestamp is read here, so the file's age is known before getPlaylist is
                    // called.
                    timestamp = json.getLong("timestamp");
                }
            } catch (JSONException e) {
                progress = Progress.FAILED;
            } finally {
                // A cancelled load and an IOException also end with DONE, so DONE alone does not
                // mean the JSON was parsed.
                if (progress == Progress.RUNNING) {
                    progress = Progress.DONE;
                }
            }
        }

        /**
         * Needs a load that parsed the file. It builds a new Playlist from the kept JSON, and a
         * missing or mistyped required field becomes an IOException wrapping the JSONException.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            try {
                Playlist loaded = new Playlist();
                // id and name may be absent and then come back null; the other playlist fields are
                // required.
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.audioFolder = json.getString("audioFolder");
                loaded.timestamp = json.getLong("timestamp");
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray items = json.getJSONArray("tracks");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // uri, title, description and the tag fields are optional for each track, but
                    // trackType is required.
                    AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                            item.optString("description", null), AudioItem.TrackType.parse(item.getString("trackType")));
                    track.artist = item.optString("artist", null);
                    track.album = item.optString("album", null);
                    track.year = item.optString("year", null);
                    loaded.tracks.add(track);
                }
                return loaded;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String fileName) throws IOException {
            progress = Progress.RUNNING;
            // MODE_PRIVATE replaces any existing file of that name.
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONArray items = new JSONArray();
                // playbackState is not written, so a loaded playlist starts from the Stopped
                // default.
                for (AudioItem track : playlist.tracks) {
                    // In org.json, put with a null value removes the key, so null fields are left
                    // out of the file and optString reads them back as null.
                    items.put(new JSONObject().put("uri", track.uri).put("title", track.title)
                            .put("description", track.description).put("trackType", track.trackType.name())
                            .put("artist", track.artist).put("album", track.album).put("year", track.year));
                }
                JSONObject file = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("audioFolder", playlist.audioFolder).put("timestamp", playlist.timestamp)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", items);
                // Written as UTF-8 in one call, which matches the decoding in load.
                out.write(file.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Progress is DONE afterwards whether or not the write threw.
                progress = Progress.DONE;
            }
        }

        public boolean isCancelled() {
            return cancelMode == CancelMode.CANCELLED;
        }

        public boolean isFailed() {
            return progress == Progress.FAILED;
        }

        public boolean isPending() {
            return progress == Progress.PENDING;
        }

        public boolean isRunning() {
            return progress == Progress.RUNNING;
        }
    }
}
