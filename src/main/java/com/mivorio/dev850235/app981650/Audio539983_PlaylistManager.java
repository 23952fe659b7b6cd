/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as an app-local broadcast. Each step writes a PlaylistStatus to
 * both the status field and SharedPreferences, so the static status queries work from any
 * component without a service instance. The static currentPlaylist links the steps: a successful
 * load or expand stores it, expand uses it as the prototype, and save writes it out. Expanding
 * needs a loaded playlist first. A CANCEL intent is acted on in onStartCommand, not in the queue.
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

//------------------------------
//----------- CLASS ------------
//------------------------------
public class Audio539983_PlaylistManager
	extends IntentService
{
	//-------------------------
	//-------- CONSTANTS ------
	//-------------------------
	private static final String BROADCAST_PREFIX = "com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.";
	public static String getActionPrefix() { return "com.mivorio.dev850235.app981650.Audio539983.PlaylistManager."; }
	private static final String ACTION_PREFIX = "com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.action.";

	private static final String EXTRA_PREFIX = "com.mivorio.dev850235.app981650.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

	/**
	 * Carries a PlaylistStatus name on PLAYLIST_NOT_LOADED and ERROR broadcasts; EXTRA_PLAYLIST_ID
	 * carries the playlist id on PLAYLIST_LOADED, PLAYLIST_EXPANDED and expand errors.
	 */
	public static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	private static final String PREFERENCES = "com.mivorio.dev850235.app981650.Audio539983.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";

	//-------------------------
	//---------- FIELDS -------
	//-------------------------
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;
	/**
	 * Holds the file task for a load and also for a save, so onDestroy checks the status to tell
	 * the two apart.
	 */
	private volatile Playlist.PlaylistFile loadTask;
	private volatile Playlist.PlaylistExpander expandTask;

	//-------------------------
	//------ "GETTER" FIELDS --
	//-------------------------
	private static Playlist currentPlaylist;

	//-------------------------
	//----------- UTILITY -----
	//-------------------------
	static Playlist getCurrentPlaylist() { return currentPlaylist; }

	static void setCurrentPlaylist(Playlist playlist) { currentPlaylist = playlist; }

	//--------------------------------------
	//----------- EXTERNAL "INTENTS" -------
	//--------------------------------------
	static Intent createLoadIntent(Context context, String path)
	{
		// The explicit class makes this intent reach this service. A max age of 0 makes
		// loadPlaylist accept a file of any age.
		final Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audio539983_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, path);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	//----------------------------------------
	//----------- "PLAYLIST" STATUS ----------
	//----------------------------------------
	private void setStatus(PlaylistStatus status)
	{
	    Audio539983_PlaylistManager.this.status = status;

	    // commit() writes synchronously, so a getStatus call made right after sees the new value.
	    SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null) {
		    SharedPreferences.Editor editor = prefs.edit();
		    if (editor != null) {
			    editor.putString(PREF_STATUS, status.name());
			    editor.commit();
		    }
		}
	 }

	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// With no stored key the result is UNKNOWN. A stored name must match a PlaylistStatus
		// constant, or valueOf throws IllegalArgumentException.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
	    SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
	    return status;
	}

	/**
	 * This and the two checks below read the persisted status, not the instance field, so callers
	 * need only a Context.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING
		     || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING
		     || status == PlaylistStatus.EXPANDING);
	}

	//----------------------------------------
	//----------- CONSTRUCTOR ----------------
	//----------------------------------------
	public Audio539983_PlaylistManager()
	{
		super("Audio539983_PlaylistManager");
	}

	//----------------------------------------
	//------------ "SERVICE" STUFF -----------
	//----------------------------------------
	@Override
	public void onCreate()
	{
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * onStartCommand runs on the main thread before the intent is queued. A CANCEL therefore takes
	 * effect while a LOAD or EXPAND is still running in onHandleIntent. super still queues the
	 * CANCEL, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				this.cancelled = true;
				if (this.loadTask != null){
					this.loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
				}
				if (this.expandTask != null){
					this.expandTask.cancel();
				}
				// stopSelf leads to onDestroy, which cancels any task still running or pending.
				this.stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy()
	{
		// A save in progress also lives in loadTask. It is not cancelled, so a file being written
		// is allowed to finish, while loads are cancelled.
		if (Audio539983_PlaylistManager.this.status != PlaylistStatus.SAVING) {
			if (this.loadTask != null
			 && (this.loadTask.isRunning() || this.loadTask.isPending())) {
				this.loadTask.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		if (this.expandTask != null
		 && (this.expandTask.isRunning() || this.expandTask.isPending())) {
			this.expandTask.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null) {
			String action = intent.getAction();
			if ((ACTION_PREFIX + "LOAD").equals(action)) {
				this.handleLoad(intent);
			} else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
				this.handleExpand(intent);
			} else if ((ACTION_PREFIX + "SAVE").equals(action)) {
				this.handleSave(intent);
			} else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}

	//----------------------------------------
	//------------ LOAD "INTENT" -------------
	//----------------------------------------
	private void handleLoad(Intent intent)
	{
		// LOADING is set first, even for a bad filename, so isLoadingOrExpanding reports true for
		// the whole handling.
		this.setStatus(PlaylistStatus.LOADING);

		String filename = intent.getStringExtra(EXTRA_FILENAME);
		// If the extra is absent, the limit is one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
		// createLoadIntent always sets 0 instead.
		long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1 * 24 * 60 * 60 * 1000);
		if (filename != null && ! "".equals(filename)) {
			final Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
			// Cancellation wins over any result. A load cancelled inside loadPlaylist leaves the
			// status at LOADING, and this branch replaces it with CANCELLED_LOADING.
			if (this.cancelled
			 || (this.loadTask != null && this.loadTask.isCancelled())
			 || (this.expandTask != null && this.expandTask.isCancelled())
			) {
				this.setStatus(PlaylistStatus.CANCELLED_LOADING);
				this.broadcastError(filename, null);
			} else if (playlist != null) {
				this.broadcastLoaded(playlist, filename);
			} else {
				this.broadcastNotLoaded(filename);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_LOADING);
			this.broadcastError(filename, null);
		}
	}

	private void broadcastLoaded(Playlist playlist, String filename)
	{
		// Stored before the broadcast, so receivers calling getCurrentPlaylist get this playlist.
		Audio539983_PlaylistManager.currentPlaylist = playlist;

		final Intent intent = new Intent();
		intent.setAction((BROADCAST_PREFIX + "PLAYLIST_LOADED"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(String filename)
	{
		final Intent intent = new Intent();
		intent.setAction((BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist playlist = null;
		// Kept in the field so a CANCEL arriving on the main thread can set this task's
		// cancelMode.
		this.loadTask = new Playlist.PlaylistFile();
		if (this.loadTask != null) {
			try {
				// The clock is read before loading, so the age is measured from when the load
				// began.
				long currentTimeMillis = System.currentTimeMillis();
				this.loadTask.load(this, filename);
				if (this.loadTask.isCancelled()) {
					// nothing loaded
				} else if (this.loadTask.isFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					long ageMillis = currentTimeMillis - this.loadTask.timestamp;
					// Example: a timestamp from 2 hours ago gives ageMillis 7,200,000, within the
					// one-day default, so the playlist is FRESH. A timestamp in the future gives a
					// negative age, which is STALE unless maxAgeMillis is 0 or less.
					if (maxAgeMillis <= 0 || (0 <= ageMillis && ageMillis <= maxAgeMillis)) {
						playlist = this.loadTask.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						// AudioService is told before handleLoad broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void handleExpand(Intent intent)
	{
		this.setStatus(PlaylistStatus.EXPANDING);

		Playlist playlist = null;

   		// The prototype is the last playlist loaded or expanded. With none, the request fails as
   		// ERROR_EXPANDING and no playlist id is sent.
   		Playlist prototype = Audio539983_PlaylistManager.currentPlaylist;
		String prototypeId = null;

		if (prototype != null) {
			prototypeId = prototype.id;

			// Each resource id defaults to 0 when its extra is missing. getStringArray throws
			// Resources.NotFoundException for id 0, so callers must supply all four.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String destination = intent.getStringExtra(EXTRA_FILENAME);
			// An empty destination turns saving off. A null destination with the save flag set
			// still reaches savePlaylist, which reports ERROR_SAVING.
			boolean save = ("".equals(destination)? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// This checks for a CANCEL that arrived before the expander was built.
			if (this.cancelled) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, prototype.id);
				return;
			} else if (prototype != null) {

				final Resources resources = this.getResources();

				if (resources != null) {

					this.expandTask = new Playlist.PlaylistExpander(
						prototype.id,
						prototype.name
					);

					if (this.expandTask != null) {

						String[] resourceFiles = resources.getStringArray(filesResId);
						String[] resourceTitles = resources.getStringArray(titlesResId);
						String[] resourceDescriptions = resources.getStringArray(descriptionsResId);
						String[] resourceTypes = resources.getStringArray(trackTypesResId);

						// These copies let the expanded playlist keep the prototype's tracks,
						// shuffle mode, current index and repeat mode.
						expandTask.tracks = prototype.tracks;
						expandTask.shuffleMode = prototype.shuffleMode;
						expandTask.currentIndex = prototype.currentIndex;
						expandTask.repeatMode = prototype.repeatMode;

						playlist = expandTask.expand(
							resourceFiles,
							resourceTitles,
							resourceDescriptions,
							resourceTypes
						).build();
					}
				}
			}
			// A cancel during expand() wins over a built playlist and reports CANCELLED_EXPANDING
			// with the prototype's id.
			if (this.expandTask != null && this.expandTask.isCancelled()) {
				this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				this.broadcastError(null, prototypeId);
			} else if (playlist != null) {
				this.setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(playlist);

				// The broadcast comes before the save, so listeners get the expanded playlist even
				// if saving then fails. The save moves the status on to SAVED or ERROR_SAVING.
				this.broadcastExpanded(playlist);
				if (save) {
					this.savePlaylist(playlist, destination);
				}
       		} else {
				this.setStatus(PlaylistStatus.ERROR_EXPANDING);
				this.broadcastError(null, prototypeId);
			}
		} else {
			this.setStatus(PlaylistStatus.ERROR_EXPANDING);
			this.broadcastError(null, prototypeId);
		}
	}

	private void broadcastExpanded(Playlist playlist)
	{
		Audio539983_PlaylistManager.currentPlaylist = playlist;

		final Intent intent = new Intent();
		intent.setAction((BROADCAST_PREFIX + "PLAYLIST_EXPANDED"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
		localBroadcastManager.sendBroadcast(intent);
	}

	//----------------------------------------
	//------------ SAVE "INTENT" -------------
	//----------------------------------------
	private void handleSave(Intent intent)
	{
		// The status is also set here because savePlaylist may find its inputs invalid and go
		// straight to ERROR_SAVING.
		this.setStatus(PlaylistStatus.SAVING);

		Playlist playlist = Audio539983_PlaylistManager.currentPlaylist;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		this.savePlaylist(playlist, filename);
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist != null && filename != null && !"".equals(filename)) {
		    this.setStatus(PlaylistStatus.SAVING);
			// Assigning loadTask while the status is SAVING keeps onDestroy from cancelling the
			// write.
			this.loadTask = new Playlist.PlaylistFile(playlist);
			if (this.loadTask != null) {
				try {
					this.loadTask.save(this, filename);
				    this.setStatus(PlaylistStatus.SAVED);
					final Intent intent = new Intent();
					intent.setAction((BROADCAST_PREFIX + "PLAYLIST_SAVED"));
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(intent);
					// Returning here skips the error path below. A null playlist, a null or empty
					// filename, or an IOException all end at ERROR_SAVING.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	//----------------------------------------
	//------------ BROADCAST ERROR ----------
	//----------------------------------------
	private void broadcastError(String filename, String prototypeId)
	{
		// The broadcast reads this.status, so each caller sets the failing status before calling.
		final Intent intent = new Intent();
		intent.setAction((Audio539983_PlaylistManager.BROADCAST_PREFIX + "ERROR"));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Audio539983_PlaylistManager.EXTRA_STATUS, this.status.name());
		if (filename != null) intent.putExtra(Audio539983_PlaylistManager.EXTRA_FILENAME, filename);
		if (prototypeId != null) intent.putExtra(Audio539983_PlaylistManager.EXTRA_PLAYLIST_ID, prototypeId);
		localBroadcastManager.sendBroadcast(intent);
	}

}
