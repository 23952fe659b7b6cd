/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND adds tracks from string-array resources to the current playlist and can then save
 * it, and SAVE writes the current playlist to a file. Results go out as local broadcasts, and the
 * current playlist is kept in a static field that the static getter and setter also use. Each step
 * records a PlaylistStatus both in a volatile field and in shared preferences, so other components
 * can read it through the static status queries. CANCEL is handled on the main thread in
 * onStartCommand, which flags the loader and expander that the worker thread checks after loading
 * and after expanding.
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

public class Audio590252_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "com.mivorio.dev850235.app981650.Audio590252.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL= ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev850235.app981650.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS";

    private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    public static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
    public static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
    public static final String ACTION_BROADCAST_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";

    // One day
    private static final long PLAYLIST_MAX_AGE_MILLIS = DateUtils.DAY_IN_MILLIS;

    private static final String PREF_NAME = "com.mivorio.dev850235.app981650.Audio590252.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Set on the main thread by a CANCEL intent and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * The last file loader and expander created by the worker thread. They are volatile because
     * onStartCommand and onDestroy, which run on the main thread, read them to cancel work in
     * progress. savePlaylist reuses loader for writing.
     */
    private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives each service instance. LOAD and EXPAND results replace it, and SAVE
     * and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager broadcastManager;

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio590252_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
      
    public Audio590252_PlaylistManager() {
        super("Audio590252_PlaylistManager");
    }

	@Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
	
	@Override
    public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			// Don't try to cancel if we are trying to save our playlist
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
			}
		}
		// The expander is cancelled even while status is SAVING.
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while an
     * earlier intent is still in onHandleIntent. The CANCEL intent is still passed to super and
     * later reaches onHandleIntent, where it does nothing.
     */
    @Override
     public int onStartCommand(Intent intent, int flags, int startId) {
    	// A CANCEL intent cancels any current operation and stops the service
    	if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null) {
        		loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
        	}
        	if (expander != null) {
        		expander.cancel();
        	}
    		stopSelf();
    	}
    	return super.onStartCommand(intent, flags, startId);
     }
     
	@Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// Without the extra the age limit is one day. createLoadIntent always sets 0,
            	// which accepts any age.
            	long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_MAX_AGE_MILLIS);
            	if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
            		// filename may be null here, and then the broadcast carries no filename extra.
            		broadcastError(filename, null);
                	return;
            	}
            	Playlist loadedPlaylist = loadPlaylistFile(filename, maxAgeMillis);
            	// Cancellation takes precedence over any result. expander may be left over from an
            	// earlier EXPAND handled by this instance.
            	if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
            		setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(filename, null);
            	} else if (loadedPlaylist == null) {
            		Intent broadcast = new Intent();
            		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	broadcast.putExtra(EXTRA_STATUS, status.name());
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcastManager.sendBroadcast(broadcast);
            	} else if (loadedPlaylist != null) {
                	Intent broadcast = new Intent();
            		broadcast.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                	// Stored before sending, so receivers that call getCurrentPlaylist already see
                	// the new playlist.
                	currentPlaylist = loadedPlaylist;
                	broadcast.putExtra(EXTRA_FILENAME, filename);
                	broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                	broadcastManager.sendBroadcast(broadcast);            		
            	}
            } else if (ACTION_EXPAND.equals(action)) {
               	setStatus(PlaylistStatus.EXPANDING);
            	String playlistId = null;
				Playlist playlist = null;
            	// Read once, so a concurrent setCurrentPlaylist cannot switch playlists midway.
            	Playlist localPlaylist = currentPlaylist;
            	if (localPlaylist != null) {
            		playlistId = localPlaylist.id;
            		// Each id defaults to 0 when absent. getStringArray throws
            		// Resources.NotFoundException for an id it cannot find, so callers must supply
            		// all four.
            		int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// A null filename passes the empty-string test. savePlaylist then reports
            		// ERROR_SAVING.
            		boolean savePlaylist = !"".equals(savePlaylistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, localPlaylist.id);
                		return;
            		} else if (localPlaylist != null) {
                		Resources resources = getResources();
                		if (resources != null) {
        					expander = new Playlist.PlaylistExpander(localPlaylist.id, localPlaylist.name);            				
        					if (expander != null) {
                        		String[] files = resources.getStringArray(filesResourceId);
                        		String[] titles = resources.getStringArray(titlesResourceId);
                        		String[] descriptions = resources.getStringArray(descriptionsResourceId);
                        		String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                        		// The expander starts from the tracks the playlist already has,
                        		// and expand adds the resource arrays to them.
                        		expander.tracks = localPlaylist.tracks;
                        		expander.shuffleMode = localPlaylist.shuffleMode;
                        		expander.currentIndex = localPlaylist.currentIndex;
                        		expander.repeatMode = localPlaylist.repeatMode;
        						playlist = expander.expand(files, titles, descriptions, trackTypes).build();
        					}
                		}
            		}
            		// The expander may have been cancelled from the main thread during expand. In
            		// that case the built playlist is dropped.
            		if (expander != null && expander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
                		return;
            		}
            		if (playlist != null) {
                       	// The order is: status EXPANDED, AudioService notified, current playlist
                       	// replaced, broadcast sent. The optional save then moves status on to
                       	// SAVING, and then to SAVED or ERROR_SAVING.
                       	setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
               		if (playlist != null) {
                			Intent broadcast = new Intent();
                			broadcast.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        	currentPlaylist = playlist;
            				broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                			broadcastManager.sendBroadcast(broadcast);
                		}
                		if (savePlaylist) {
                    		savePlaylist(playlist, savePlaylistFilename);
                		}
            		} else {
            			// Playlist could not be expanded
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);
            		}
            	} else {
                	// There is no current playlist to expand, so the error broadcast carries
                	// neither a filename nor an id.
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
        		}
            } else if (ACTION_SAVE.equals(action)) {
               	setStatus(PlaylistStatus.SAVING);
            	Playlist localPlaylist = currentPlaylist;
            	String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	// A null current playlist or a missing filename ends in ERROR_SAVING.
            	savePlaylist(localPlaylist, savePlaylistFilename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing - already processed in onStartCommand()
            }
        }
	}

	/**
	 * A null playlist, a null or empty filename and an IOException all fall through to
	 * ERROR_SAVING and an error broadcast. Success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Stored in loader so onDestroy can see it, though onDestroy leaves it alone while
			// status is SAVING.
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null) {
            	return;
			}
			try {
				loader.save(this, filename);
            	setStatus(PlaylistStatus.SAVED);
            	Intent broadcast = new Intent();
            	broadcast.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
            	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    			broadcast.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(broadcast);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
    	setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

    /**
     * Returns the playlist only when the load neither failed nor was cancelled and the file is
     * young enough. Otherwise it returns null, with status set to show why.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	Playlist loadedPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
	        try {
	        	// Taken before load, so the time spent reading does not add to the file's age.
	        	long now = System.currentTimeMillis();
	    		loader.load(this, filename);
	    		if (loader.isCancelled() || loader.isFailed()) {
	    			if (loader.isFailed()) {
	    				setStatus(PlaylistStatus.ERROR_LOADING);
	    			}
	    			// A cancelled load returns null with status still LOADING, and onHandleIntent
	    			// then sets CANCELLED_LOADING.
	    			return playlist;
	    		} else {
		        	long age = now - loader.timestamp;
		    		// A maxAge of 0 or less accepts any age. With one day (86400000), a file
		    		// loaded 90000000 ms ago is STALE. A negative age, where the timestamp is after
		    		// now, is also STALE.
		    		if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
			    		loadedPlaylist = loader.getPlaylist(this);
	                	setStatus(PlaylistStatus.FRESH);
			    		playlist = loadedPlaylist;
	                	// AudioService learns of the playlist before the LOADED broadcast goes
	                	// out.
	                	AudioService.onPlaylistLoaded(playlist);
		    		} else {
	                	setStatus(PlaylistStatus.STALE);
		    		}
	    		}
				return playlist;
	        } catch (FileNotFoundException e) {
               	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
               	setStatus(PlaylistStatus.ERROR_LOADING);
	        }
    	}
        return playlist;
    }

	/**
	 * commit writes synchronously, so a getStatus call from another component right afterwards
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		// Persist status in shared preferences
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ACTION_BROADCAST_ERROR);
    	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the status field at send time, so each caller sets status first.
    	broadcast.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null) {
    		broadcast.putExtra(EXTRA_FILENAME, filename);
    	}
    	if (playlistId != null) {
    		broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	broadcastManager.sendBroadcast(broadcast);
	}
	
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
        	// Stored values come from setStatus through name(), so valueOf maps them back. With no
        	// stored key the result stays UNKNOWN.
        	status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
		return status;
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isBusyLoading(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING also counts as busy loading.
    	return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isBusySaving(ContextWrapper context) {
    	PlaylistStatus status = getStatus(context);
    	// EXPANDING counts as busy saving because an EXPAND intent can finish with a save.
    	return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }
    
}
