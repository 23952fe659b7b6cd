/*
 * Runs playlist work on an IntentService worker thread: a load intent reads a playlist file and
 * checks its age, an expand intent builds a larger playlist from the last loaded one plus four
 * string-array resources, and a save intent writes the current playlist to a file. Each step
 * records its progress through setStatus, which sets a volatile field and also persists the status
 * name under the key STATUS, so other components can poll it with the static getStatus helpers.
 * Results go out as local broadcasts, and failures go through broadcastError, which copies the
 * current status into the intent. The static currentPlaylist links the actions, so expand and save
 * depend on an earlier successful load. Cancel intents are caught in onStartCommand on the main
 * thread, where they flag the running loader or expander.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on its worker
 * thread and reports the results through local broadcasts.
 */
public class Audio590254_PlaylistManager extends IntentService {
    /**
     * Written on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also reuses this field for its writer.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
     * broadcast read their status from here, so setStatus must run before them.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist; set after a load and replaced after an expand.
     */
    private static Playlist currentPlaylist;

    /**
     * Set only in onStartCommand and never cleared here, so once a cancel arrives every later load
     * or expand handled by this instance reports cancellation.
     */
    private volatile boolean cancelled;

    public Audio590254_PlaylistManager() {
        super("Audio590254_PlaylistManager");
    }

    /**
     * Preferences file that holds the persisted status, shared by setStatus and the static
     * getStatus.
     */
    protected static final String PREFS_NAME = "com.mivorio.dev850235.app981650.Audio590254.PlaylistManager";


    /**
     * Helper method for creating the intent for calling the Load action
     */
    static  Intent createLoadIntent(final Context context, final String filename) {
        // The explicit component class routes the intent to this service even though the action
        // string is custom.
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio590254_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // Accept the file regardless of its age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the load is cancelled, fails, is stale, is missing or hits an IOException.
     * A cancel leaves the status at LOADING for the caller to replace.
     */
    private Playlist loadPlaylist(final String filename, final long permissibleAgeMillisecs) {
        // A new loader is made per load so that cancelling through onStartCommand or onDestroy
        // targets the load in progress.
        fileLoader = new Playlist.PlaylistFile();

        Playlist rootPlaylist = null;

        if (fileLoader != null) {
            try {
                // The time is taken before loading, so the time spent reading the file is not
                // counted in the age.
                final long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                // If the loader was cancelled or has failed, don't continue.
                if (fileLoader.isCancelled() || fileLoader.isFailed()) {
                    if (fileLoader.isFailed()) {
                        // A cancelled load sets no status here; LOADING remains until
                        // onHandleIntent replaces it with CANCELLED_LOADING.
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                // Reject the file if it is older than permitted
                final long age = now - fileLoader.timestamp;
                // Zero or a negative limit turns the age check off, which is what createLoadIntent
                // relies on. Example: with a one-day limit of 86,400,000 ms and a file stamped two
                // days ago, age is 172,800,000, which exceeds the limit, giving STALE. A timestamp
                // in the future gives a negative age and is also treated as stale.
                if (permissibleAgeMillisecs > 0) {
                    if (age < 0 || age > permissibleAgeMillisecs) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                }
                rootPlaylist = fileLoader.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // The audio service is told about the playlist before the LOADED broadcast goes
                // out in onHandleIntent.
                AudioService.onPlaylistLoaded(rootPlaylist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return rootPlaylist;
    }


    /**
     * Static method rather than a constant, so the action, broadcast and prefs strings below are
     * built from one prefix.
     */
    public static String getActionPrefix() { return "com.mivorio.dev850235.app981650.Audio590254.PlaylistManager."; }
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Broadcasts sent when the above actions finish.
     */
    public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * Parameters for the above intents/broadcasts.
     */
    static final String EXTRA_FILENAME = "com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRA_STATUS = "com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING";


    /**
     * Static so that code without a service instance can read the persisted status. If nothing has
     * been stored yet, it returns UNKNOWN.
     */
    static PlaylistStatus getStatus(final ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any broadcast, and each broadcast in this class goes through this
        // manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    static boolean isExpanding(final ContextWrapper cw) {
        return getStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Both helpers read the persisted status, so a value written by an earlier instance of the
     * service is still seen.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);

    }

    static boolean isSavingOrExpanding(final ContextWrapper cw) {
        final PlaylistStatus status = getStatus(cw);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);

    }

    @Override
    public void onDestroy() {
        // A loader that is saving is left running, so onDestroy does not cut a write short; a
        // pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isPending() || fileLoader.isRunning())) {
            fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        }
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions, one intent at a time.
     * @param intent
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Each action sets its in-progress status first, so pollers see LOADING, EXPANDING or
            // SAVING while the worker runs.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // If the extra is missing, the limit defaults to one day; createLoadIntent passes
                // 0 to turn the check off.
                final long permissibleAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // Null and empty names both fail at once; with a null name, the error broadcast
                // carries no filename extra.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filename, permissibleAgeMillisecs);

                // Cancellation wins even if loadPlaylist returned a playlist, and it replaces the
                // LOADING status that a cancelled load leaves behind.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }


                if (playlist != null) {
                    if (playlist != null) {
                        Intent intentToBroadcast = new Intent();
                        intentToBroadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Kept so that later expand and save intents work on this playlist.
                        currentPlaylist = playlist;
                        intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                        intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intentToBroadcast);
                    }
                } else {
                    Intent intentToBroadcast = new Intent();
                    intentToBroadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries STALE, NOT_FOUND or ERROR_LOADING.
                    intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
                    intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intentToBroadcast);
                }
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion needs a playlist from an earlier load or from setCurrentPlaylist;
                // without one it reports ERROR_EXPANDING with no identifiers.
                final Playlist loadedPlaylist = currentPlaylist;
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                // Each id must name a string-array resource; a missing extra leaves the id at 0.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveAfterExpanding = false;
                // A null filename passes this test, in which case savePlaylist later rejects it
                // and reports ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                Playlist expandedPlaylist = null;

                // Checked before any resources are read, so a cancel that arrived while queued
                // skips the expansion entirely.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        playlistExpander = new Playlist.PlaylistExpander(loadedPlaylist.id, loadedPlaylist.name);
                        if (playlistExpander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trackTypeStrings = res.getStringArray(trackTypesResId);

                            // Carry the loaded playlist's settings over to the expander.
                            playlistExpander.tracks = loadedPlaylist.tracks;
                            // The expander starts from the loaded tracks, position, repeat and
                            // shuffle settings, and expand then adds the resource entries.
                            playlistExpander.currentIndex = loadedPlaylist.currentIndex;
                            playlistExpander.repeatMode  = loadedPlaylist.repeatMode;
                            playlistExpander.shuffleMode  = loadedPlaylist.shuffleMode;

                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypeStrings).build();
                        }
                    }
                }

                // Checked after expand returns, since a cancel from onStartCommand can land during
                // expansion.
                if ((playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                } else {
                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent intentToBroadcast = new Intent();
                            intentToBroadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, so a following save
                            // writes the expanded version.
                            currentPlaylist = expandedPlaylist;
                            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(intentToBroadcast);
                        }
                        // The save runs on this same worker thread before the next queued intent,
                        // moving the status from EXPANDED to SAVING and then to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, loadedPlaylist.id);
                    }
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final Playlist loadedPlaylist = currentPlaylist;

                // A null current playlist or a missing filename falls through to ERROR_SAVING in
                // savePlaylist.
                savePlaylist(loadedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        // Any rejected input, or an IOException from the write, ends at the error status and error
        // broadcast below; only a successful save returns early.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field, so onDestroy sees a loader while the status is SAVING
            // and leaves it alone.
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) {
                return;
            }
            try {
                fileLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intentToBroadcast = new Intent();
                intentToBroadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
                intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intentToBroadcast);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Sets the field and the persisted copy together, so the in-process status and what getStatus
     * returns stay in step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        final SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            final SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the status is persisted before the broadcast
                // that usually follows.
                editor.commit();
            }
        }
    }

    /**
     * If an error occurs during the ACTION_LOAD, ACTION_EXPAND or ACTION_SAVE, then broadcast the appropriate status, and
     * the identity of the playlist (filename or playlistId) which pertains to that operation.  Check {@code status}
     * for the nature of the error.
     * @param filename the filename of the playlist, if the operation was ACTION_LOAD or ACTION_SAVE (may be null).
     * @param playlistId the playlistId of the playlist, if the operation was ACTION_EXPAND.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent intentToBroadcast = new Intent();
        intentToBroadcast.setAction(BROADCAST_ERROR);
        intentToBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Uses the field, not a parameter, so callers set the failure status first.
        intentToBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intentToBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intentToBroadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intentToBroadcast);
    }

    /**
     * onStartCommand runs on the main thread as soon as the intent arrives, whereas onHandleIntent
     * would only see the cancel after the current job ends; that is why cancellation is handled
     * here.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stop the service once the running work has been told to cancel.
                stopSelf();
            }
        }

        // The superclass still queues the intent, including a cancel, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Static accessors over the shared playlist, usable without a service instance.
     */
    static Playlist getCurrentPlaylist() { return currentPlaylist; }
    static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

}
