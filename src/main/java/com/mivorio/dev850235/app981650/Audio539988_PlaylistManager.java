/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in the
 * instance field and in private shared preferences, so the static query helpers can read the last
 * status from any context. A loaded or expanded playlist is kept in a static field that later
 * EXPAND and SAVE requests read, so those requests depend on an earlier LOAD or setCurrentPlaylist
 * call. CANCEL arrives through onStartCommand on the main thread and reaches the running work
 * through volatile flags on the service and on the current loader or expander.
 */
package com.mivorio.dev850235.app981650;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio539988_PlaylistManager extends IntentService
{
  /**
   * Static, so it is shared across instances; written by a successful load, a successful expansion
   * and setCurrentPlaylist, and read by EXPAND and SAVE.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because onStartCommand and onDestroy read it on the main thread while onHandleIntent
   * writes it on the worker thread; getStatus reads the persisted copy instead.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistFile loader;
  /**
   * Set by a CANCEL request; checked after a load and before an expansion starts.
   */
  private volatile boolean cancelled;
  /**
   * Assigned in onCreate; every broadcast goes through it.
   */
  private android.support.v4.content.LocalBroadcastManager broadcaster;

  public Audio539988_PlaylistManager()
  {
    super("Audio539988_PlaylistManager");
  }

  /**
   * The maximum age of zero makes loadPlaylist accept a stored playlist of any age, while an
   * intent without this extra falls back to one day.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.LOAD", null, context, Audio539988_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Reads fileName into a fresh PlaylistFile and returns its playlist, or null when the result is
   * stale, cancelled, missing or failed, setting the status to match. Example: with maxAgeMillis
   * 86,400,000 and a timestamp 90,000,000 ms before now, age exceeds the limit, so the status
   * becomes STALE and null is returned. A timestamp later than now gives a negative age and is
   * also treated as stale.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistFile();
    Playlist.PlaylistFile currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // Taken before the read, so the time spent loading is not counted toward the playlist's
        // age.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if ((!this.loader.isCancelled()) && (!this.loader.isFailed()))
        {
          long age = now - this.loader.timestamp;
          // a non-positive maximum age accepts any stored playlist
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          playlist = this.loader.getPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is told before the playlist is returned; onHandleIntent then stores it as
          // current and broadcasts it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        // A failed read is ERROR_LOADING; when cancelled, the status stays LOADING.
        if (this.loader.isFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        // A missing file gets its own status, so receivers of PLAYLIST_NOT_LOADED can tell it
        // apart from a read error.
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  /**
   * Returns the status last persisted by setStatus, or UNKNOWN when none is stored; valueOf throws
   * if the stored text is not a constant name.
   */
  static PlaylistStatus getStatus(ContextWrapper wrapper)
  {
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = wrapper.getSharedPreferences("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager", Context.MODE_PRIVATE);
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return defaultStatus;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * On success the status ends at SAVED and PLAYLIST_SAVED is broadcast with the file name; a null
   * playlist, a null or empty name, or an IOException ends in ERROR_SAVING and an ERROR broadcast.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistFile(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException ioException)
      {
        ioException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  /**
   * commit writes synchronously, so a getStatus call made after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager", Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }

  /**
   * The status name tells receivers which step failed; the file name and id extras are added only
   * when they are non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return getStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here.
   */
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus currentStatus = getStatus(wrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is left to finish, a pending or running load is marked cancelled, and a
    // pending or running expander is cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME");
      // defaults to one day
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      // An empty or absent name is rejected before any read is attempted.
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // Checked before the null test, so a cancelled load reports CANCELLED_LOADING rather than
      // PLAYLIST_NOT_LOADED; loadPlaylist leaves the status at LOADING in that case.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // The status extra carries the reason set by loadPlaylist, such as STALE, NOT_FOUND or
      // ERROR_LOADING.
      if (playlist == null)
      {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        notLoadedIntent.addCategory("android.intent.category.DEFAULT");
        notLoadedIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS", this.status.name());
        notLoadedIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(notLoadedIntent);
        return;
      }
      if (playlist != null)
      {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.broadcast.PLAYLIST_LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        // Stored before the broadcast, so receivers calling getCurrentPlaylist see the new
        // playlist.
        currentPlaylist = playlist;
        loadedIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", fileName);
        loadedIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
        this.broadcaster.sendBroadcast(loadedIntent);
      }
      return;
    }
    if ("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works from the static current playlist; without one it fails at once with
      // ERROR_EXPANDING.
      Playlist source = currentPlaylist;
      if (source == null)
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      String playlistId = source.id;
      int filesResId = intent.getIntExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID", 0);
      int titlesResId = intent.getIntExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID", 0);
      int descriptionsResId = intent.getIntExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
      int trackTypesResId = intent.getIntExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
      String fileName = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME");
      // A save after expanding needs both the flag and a non-empty name; a null name passes this
      // test and is then rejected by savePlaylist.
      boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
      Playlist expanded;
      if (this.cancelled)
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, source.id);
        return;
      }
      else if (source != null)
      {
        Resources resources = getResources();
        if (resources != null)
        {
          // The expander copies tracks, shuffle mode, current index and repeat mode from the
          // source so they carry over, then expands them with the four string arrays read from
          // resources.
          this.expander = new Playlist.PlaylistExpander(source.id, source.name);
          if (this.expander != null)
          {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);
            Playlist.PlaylistExpander currentExpander = this.expander;
            currentExpander.tracks = source.tracks;
            currentExpander.shuffleMode = source.shuffleMode;
            currentExpander.currentIndex = source.currentIndex;
            currentExpander.repeatMode = source.repeatMode;
            expanded = currentExpander.expand(files, titles, descriptions, trackTypes).build();
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
      }
      else
      {
        expanded = null;
      }
      // Checked after expand returns, so a cancel that arrives during expansion discards the
      // result.
      if ((this.expander != null) && (this.expander.isCancelled()))
      {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      if (expanded != null)
      {
        setStatus(PlaylistStatus.EXPANDED);
        AudioService.onPlaylistExpanded(expanded);
        if (expanded != null)
        {
          Intent expandedIntent = new Intent();
          expandedIntent.setAction("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // Replaces the current playlist before the broadcast, as the load path does.
          currentPlaylist = expanded;
          expandedIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
          this.broadcaster.sendBroadcast(expandedIntent);
        }
        if (saveAfterExpanding)
        {
          // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED or
          // ERROR_SAVING.
          savePlaylist(expanded, fileName);
          return;
        }
      }
      else
      {
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }
      return;
    }
    if ("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.SAVE".equals(action))
    {
      // savePlaylist sets SAVING again; with no current playlist it ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME"));
      return;
    }
    // cancel requests are handled in onStartCommand
    "com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.CANCEL".equals(action);
  }

  /**
   * IntentService queues each intent for the worker thread, so a queued CANCEL would run only
   * after the current request; intercepting it here sets the flags on the main thread while that
   * request is still running. The CANCEL intent is still passed to super and queued, and
   * onHandleIntent ignores it.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if ((intent != null) && ("com.mivorio.dev850235.app981650.Audio539988.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.cancelMode = Playlist.PlaylistFile.CancelMode.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      // Asks the service to stop once the flags are set, which also brings onDestroy's
      // cancellation of any pending loader or expander.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
