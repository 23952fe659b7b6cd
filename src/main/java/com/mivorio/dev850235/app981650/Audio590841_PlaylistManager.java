/*
 * Loads, expands and saves playlists one request at a time on the IntentService worker thread.
 * Progress is kept as a status name in private shared preferences, and each outcome goes out as a
 * local broadcast. A load reads a file through Playlist.PlaylistFile, rejects it if it is too old,
 * and stores the result in the static lastPlaylist. An expand takes lastPlaylist, passes four
 * string-array resources to Playlist.PlaylistExpander, and can save the result afterwards. A save
 * writes lastPlaylist to a file. Cancel requests are acted on in onStartCommand on the main thread
 * by flagging the file and expander objects in use, and the worker checks those flags once each
 * step returns.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Started with intents built from the ACTION_ constants; every reply uses a BROADCAST_ action,
 * with the EXTRA_KEY_ keys reused in both directions.
 */
public class Audio590841_PlaylistManager extends IntentService {

    /**
     * These four fields are volatile because the worker thread writes them while onStartCommand
     * and onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;

    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives each service instance for as long as the process lives, and expand
     * and save requests depend on it; unlike the instance fields it is not volatile.
     */
    private static Playlist lastPlaylist;

    public Audio590841_PlaylistManager() {
        super("Audio590841_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the one-day default
     * that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio590841_PlaylistManager.class);
        intent.putExtra(EXTRA_KEY_FILENAME, filename);
        intent.putExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null for a stale, missing, failed or cancelled load, and leaves the matching status
     * for the caller to report. If the load is cancelled but has not failed, the status stays
     * LOADING and onHandleIntent detects the cancellation itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load() so the time the read takes is not counted in the age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    long age = now - playlistFile.timestamp;
                    // For example, with maxAge 86,400,000 and a timestamp 90,000,000 ms before
                    // now, the age exceeds maxAge and the result is STALE. A negative age, from a
                    // timestamp later than now, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Runs on the worker thread, before any broadcast about this load is sent.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistFile.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Built through a static method call rather than a field reference, so declaring it after the
     * methods above does not matter.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    private static final String EXTRA_KEY_PREFIX = "com.mivorio.dev850235.app981650.PlaylistManager.extra.";
    private static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_KEY_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_KEY_FILENAME = EXTRA_KEY_PREFIX + "FILENAME";
    private static final String EXTRA_KEY_STATUS = EXTRA_KEY_PREFIX + "STATUS";
    private static final String EXTRA_KEY_FILES_RES_ID = EXTRA_KEY_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_KEY_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_KEY_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_KEY_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_KEY_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_KEY_MAX_AGE_MILLISECS = EXTRA_KEY_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * Status lives here rather than only in the field, so other components can query it through
     * readStatus without a handle to the service.
     */
    private static final String STATE_PREFERENCES = "com.mivorio.dev850235.app981650.Audio590841.PlaylistManager";
    private static final String STATE_KEY_STATUS = "STATUS";

    public static String getActionPrefix() {
        return "com.mivorio.dev850235.app981650.Audio590841.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN if no status has ever been written. PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored string is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATE_KEY_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(STATE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Counts EXPANDING as loading, since an expansion produces a new current playlist.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case LOADING:
            case EXPANDING:
                result = true;
                break;
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case EXPANDING:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Also counts EXPANDING, whether or not that expansion was asked to save afterwards.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        boolean result = false;
        PlaylistStatus status = readStatus(contextWrapper);
        switch (status) {
            case SAVING:
            case EXPANDING:
                result = true;
                break;
        }
        return result;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here, because the worker-thread handlers and broadcastError all send through
        // it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the file is not flagged, so the write in progress is left to finish; an
        // expander still running is cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
            }
        }
        if (this.playlistExpander != null && (this.playlistExpander.isRunning() || this.playlistExpander.isPending())) {
            this.playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // The default of 24 * 60 * 60 * 1000 = 86,400,000 ms (one day) applies only when
                // the extra is missing.
                long maxAge = intent.getLongExtra(EXTRA_KEY_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, so even a successful load is
                    // discarded and reported as CANCELLED_LOADING, replacing the FRESH status.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            final Intent loadedIntent = new Intent();
                            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before sending, so a receiver calling getCurrentPlaylist sees
                            // the new playlist.
                            lastPlaylist = playlist;
                            loadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                            loadedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    } else {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries whichever status loadPlaylist left, such as STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        loadedIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                        loadedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                        broadcastManager.sendBroadcast(loadedIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the current playlist, so a load or
                // setCurrentPlaylist must come first; otherwise the request ends in
                // ERROR_EXPANDING.
                Playlist playlist = lastPlaylist;
                Playlist newPlaylist = null;
                if (playlist != null) {
                    String originalId = playlist.id;
                    // Each of the four ids must name a string-array resource; getStringArray
                    // throws Resources.NotFoundException for the default of 0.
                    int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                    // A null filename passes this test. With the save flag set, savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                    boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false));
                    // A cancel that arrived before this request started stops it before any
                    // resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Carries the current playlist's tracks and playback settings over
                                // to the expander, which builds the new playlist from them.
                                this.playlistExpander.tracks = playlist.tracks;
                                this.playlistExpander.shuffleMode = playlist.shuffleMode;
                                this.playlistExpander.currentIndex = playlist.currentIndex;
                                this.playlistExpander.repeatMode = playlist.repeatMode;
                                newPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after expand returns, so a cancel during expansion discards the
                    // result and reports the original playlist id.
                    if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            final Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // lastPlaylist is replaced before the broadcast, which carries the new
                            // playlist's id rather than originalId.
                            lastPlaylist = newPlaylist;
                            expandedIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever lastPlaylist holds at this moment; savePlaylist reports an error
                // if it is null.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(lastPlaylist, intent.getStringExtra(EXTRA_KEY_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
            }

        }
    }

    /**
     * Runs on the main thread as soon as an intent arrives, so a cancel reaches running work at
     * once instead of waiting in the worker queue. The cancelled flag is never cleared, so every
     * later request handled by this instance sees it. The intent is still passed on and queued,
     * but onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Any null playlist, null or empty filename, or IOException falls through to ERROR_SAVING plus
     * an error broadcast. A successful write returns early so that error path is skipped.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loaded file object, so onDestroy and cancel now act on this save's
            // file; onDestroy leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent savedIntent = new Intent();
                    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(savedIntent);
                    return;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated first so broadcasts built afterwards read the new value. commit()
     * writes synchronously, so a readStatus call that follows sees the change.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(STATE_PREFERENCES, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(STATE_KEY_STATUS, status.name());
                spe.commit();
            }
        }
    }

    /**
     * Sends whatever status the caller has just set, so callers must call setStatus first. The
     * filename and playlist id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String originalPlaylistId) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        }
        if (originalPlaylistId != null) {
            errorIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, originalPlaylistId);
        }
        broadcastManager.sendBroadcast(errorIntent);
    }

}
