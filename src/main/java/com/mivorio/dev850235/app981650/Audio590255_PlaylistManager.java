/*
 * Runs playlist jobs one intent at a time on the IntentService worker thread. LOAD reads a
 * playlist file and checks its age, EXPAND rebuilds the current playlist from four string-array
 * resources, and SAVE writes the current playlist to a file. Results go out as local broadcasts;
 * BROADCAST_ERROR carries the status name plus whichever file name or playlist id is known. Each
 * status change is kept in a field and also written to private shared preferences, so the static
 * status helpers can read it from any context. The loaded or expanded playlist lives in a static
 * field that EXPAND and SAVE read, so a LOAD or setCurrentPlaylist call must come first. CANCEL is
 * caught in onStartCommand on the main thread, which flags the job and cancels the running loader
 * or expander while the worker is busy.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio590255_PlaylistManager extends IntentService {

    public static final String ACTION_PREFIX = "com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.";
    public static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    /**
     * Extras use their own prefix, which differs from ACTION_PREFIX, so receivers must use these
     * constants rather than build keys from ACTION_PREFIX.
     */
    public static final String EXTRA_PREFIX = "com.mivorio.dev850235.app981650.PlaylistManager.extra.";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";


    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 ms. The product is computed in int, where it fits, and is
     * then widened to long. It applies only when a LOAD intent has no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE = 1000 * 60 * 60 * 24; // One day

    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile. It
     * holds only this instance's view; the persisted copy in shared preferences outlives the
     * instance.
     */
    private volatile PlaylistStatus status;

    private LocalBroadcastManager broadcastManager;

    /**
     * Set only from onStartCommand and never cleared in this class, so it stays true for every
     * later intent this instance handles.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the file object for both loading and saving, so onDestroy and onStartCommand can reach
     * whichever file job is in progress.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it survives the service being destroyed and recreated. It is the input for EXPAND
     * and SAVE, and it is replaced after each successful load or expansion.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to super names the IntentService worker thread. The UNKNOWN status is set
     * only in memory; the preferences keep whatever the last instance stored.
     */
    public Audio590255_PlaylistManager() {
        super("Audio590255_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * A max age of 0 falls into the maxAge <= 0 branch of loadPlaylist, so a file of any age
     * counts as fresh.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        // Create playlist loading intent
        Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio590255_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, fileName);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    /**
     * Returns null when the file is missing, stale, failed or cancelled. On cancel, the status
     * stays LOADING and the caller decides what to report.
     */
    private Playlist loadPlaylist(String fileName, long maxAge) {
        Playlist result = null;

        loader = new Playlist.PlaylistFile();

        if (loader != null) {
            try {
                // Load the playlist file
                final long now = System.currentTimeMillis();
                // now is taken before load, so the time the load itself takes is not counted as
                // file age.
                loader.load(this, fileName);

                // Continue only if loading was neither cancelled nor failed
                if (!(loader.isCancelled() || loader.isFailed())) {
                    final long ageMillisecs = now - loader.timestamp;

                    // With maxAge of one day, a file stamped 2 hours ago gives ageMillisecs
                    // 7,200,000 and is FRESH. At 25 hours it is STALE. A timestamp in the future
                    // gives a negative age and is also STALE unless maxAge <= 0.
                    if ((maxAge <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAge))) {
                        // File exists and is fresh
                        // Convert the loaded file to a Playlist

                        result = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it in currentPlaylist and broadcasts.
                        AudioService.onPlaylistLoaded(result);
                    }
                    else {
                        // File exists but is too old

                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                // File doesn't exist

                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                // Something went wrong loading the file

                e.printStackTrace();
                // A FileNotFoundException is caught by the earlier handler, so only other I/O
                // errors reach this one.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status that setStatus persisted, so callers need no service instance. Returns
     * UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                final String status = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                // The stored string must be a PlaylistStatus constant name, which setStatus
                // guarantees by writing name().
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }

        return playlistStatus;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * All three helpers read shared preferences on each call, so each one reflects the last
     * committed status.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Created here, before any intent reaches onHandleIntent, because every result and error
        // path sends through it.
        broadcastManager  = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // Cancel running loader and expander operations
        if (status != PlaylistStatus.SAVING) {
            // The loader is not cancelled while SAVING, so a save in progress is allowed to
            // finish. The expander is cancelled whatever the status.
            if (loader != null) {
                if (loader.isPending() || loader.isRunning()) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }

            }
        }
        if (expander != null) {
            if (expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }

        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Runs on the main thread while onHandleIntent may be busy on the worker, which lets a
        // CANCEL interrupt the current job instead of waiting in the queue behind it.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelRequested = true;

                // Cancel playlist loading and expanding operations

                if (loader != null) {
                    loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancel checks for the loader and
                // expander.
                stopSelf();
            }
        }

        // The CANCEL intent is still passed on and queued, but it does nothing once it reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the file name is checked, so status queries report
                // LOADING as soon as this job starts.
                setStatus(PlaylistStatus.LOADING);

                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE);

                // Both null and empty names end with ERROR_LOADING and an error broadcast whose
                // file-name extra is left out for null.
                if ((fileName == null) || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(fileName, maxAge);

                // Cancellation is checked before the result. A cancel that arrives after
                // loadPlaylist returned still gives CANCELLED_LOADING and no PLAYLIST_LOADED
                // broadcast.
                if (cancelRequested || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                }
                else if (playlist != null) {
                    if (playlist != null) {
                        // Completed loading the playlist - create intent to broadcast the result
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist sees the new playlist.
                        currentPlaylist = playlist;

                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
                else {
                    // Send a broadcast if the playlist failed to load
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is NOT_FOUND, STALE or ERROR_LOADING.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlist = null;
                // Read into a local once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist != null) {
                    final String id = oldPlaylist.id;

                    // A missing resource-id extra yields 0, which is passed unchanged to
                    // getStringArray below.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);

                    // A null file name passes the empty-string test, so the flag alone decides.
                    // savePlaylist then rejects the null name and reports ERROR_SAVING. An empty
                    // name turns saving off.
                    final boolean saveAfterExpanding = ((!"".equals(fileName)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    // This covers a CANCEL that arrived before the expander was created.
                    if (cancelRequested) {
                        // Expansion cancelled - before it started

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    }
                    else {
                        if (oldPlaylist != null) {
                            final Resources resources = getResources();

                            if (resources != null) {
                                expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);

                                if (expander != null) {
                                    // The four arrays are read in the same order that expand
                                    // receives them.
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    // Transfer settings from old playlist to the expander
                                    expander.tracks = oldPlaylist.tracks;
                                    expander.shuffleMode = oldPlaylist.shuffleMode;
                                    expander.currentIndex = oldPlaylist.currentIndex;
                                    expander.repeatMode = oldPlaylist.repeatMode;

                                    // Expand the files, titles, descriptions and track types into the playlist
                                    playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }


                    // Covers cancellation while expand ran, which leaves the expander marked
                    // cancelled.
                    if ((expander != null) && expander.isCancelled()) {
                        // Expansion cancelled - while it was running

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    }
                    else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and the
                        // broadcast is sent.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null) {
                            // Completed expanding the playlist - create intent to broadcast the result
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // Optionally, save playlist to file
                        if (saveAfterExpanding) {
                            // Saving runs on this same worker thread after the EXPANDED broadcast,
                            // so listeners get PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or
                            // an error.
                            savePlaylist(playlist, fileName);
                        }
                    }
                    else {
                        // Send a broadcast if the playlist failed to expand

                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                }
                else {
                    // No playlist to expand

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No playlist existed, so neither a file name nor an id can be given.
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                // Save the current playlist
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // A null currentPlaylist, for example before any LOAD, ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, fileName);

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    private void savePlaylist(Playlist playlist, String fileName) {
        try {
            // A null playlist, or a null or empty name, skips the save and falls through to the
            // error path below.
            if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
                setStatus(PlaylistStatus.SAVING);

                // Replacing the loader field lets onDestroy see this save and skip cancelling it
                // while the status is SAVING.
                loader = new Playlist.PlaylistFile(playlist);

                if (loader != null) {
                    // Save the playlist to the file
                    loader.save(this, fileName);

                    setStatus(PlaylistStatus.SAVED);

                    // Broadcast the playlist saved message
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);

                    // Returning here is the only way to skip the error path. Every other route,
                    // including an IOException, ends in ERROR_SAVING.
                    return;
                }
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Save playlist failed - notify listeners using error broadcast
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    // Set playlist status and persist it in the shared preferences
    private void setStatus(PlaylistStatus newStatus)
    {
        // The field feeds the broadcast extras, and the preferences feed the static status
        // helpers.
        status = newStatus;

        final SharedPreferences sharedPreferences = getSharedPreferences("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager", Context.MODE_PRIVATE);

        if (sharedPreferences != null) {
            final SharedPreferences.Editor editor = sharedPreferences.edit();

            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a getStatus call right after this sees the new
                // value.
                editor.commit();
            }
        }
    }

    // Send current status and affected playlist with the broadcast
    private void broadcastError(String fileName, String id) {
        // Broadcast the error
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends whatever status was set last, so callers must call setStatus before
        // broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        // Null values are left out instead of being stored as null extras, so receivers must check
        // whether each extra is present.
        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
