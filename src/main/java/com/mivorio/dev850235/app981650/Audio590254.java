/*
 * Runs one screen that shows a fixed audio playlist with a player bar (seek bar, times, title,
 * play/pause, previous/next, shuffle and repeat) and drives playback through a bound AudioService
 * and track caching through a bound AudioCacheService. The playlist is built from resource arrays,
 * or loaded and expanded by the Audio590254_PlaylistManager service, which reports back through
 * local broadcasts that PlaylistManagerReceiver turns into a new playlist handed to the audio
 * service. Commands go out as intents via startService, and playback state comes back through
 * AudioServiceReceiver broadcasts that update the controls. onStart binds both services and
 * registers the receivers, and onStop undoes all of it, so every callback lands between those two
 * calls. Row context menus reach ringtone setting (through write-settings and storage permission
 * steps), sharing, cache actions and a track info lookup that uses managed dialogs.
 */
package com.mivorio.dev850235.app981650;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Serves as the click listener for the player bar buttons and as both PlaylistAdapter callbacks,
 * so row taps, row context menus and control taps all end in methods of this class. The fields
 * declared below are shared by the broadcast receivers, the two service connections, the lifecycle
 * methods and CacheSyncTask, whose doInBackground reads them from a worker thread.
 */
public class Audio590254
        extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.TrackClickListener,
                PlaylistAdapter.ContextMenuListener
{
    /**
     * Registered with the local broadcast manager in onStart for the RINGTONE_SET and ERROR
     * actions sent after SetRingtoneService runs, and unregistered in onStop; onReceive only
     * compares the incoming action with those two names and changes no activity state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!"com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.mivorio.dev850235.app981650.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    /**
     * Handles the five audio service broadcasts that onStart registers: state changes, seek
     * position, now-playing text, track change and errors. It runs on the main thread, so it may
     * touch views directly, and it reads the activity's fields (audioService, seekBar, statusText,
     * progressHider) as they stand when the broadcast arrives.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            // The service broadcasts for whatever list it is playing; when that is not this
            // activity's playlist, or the service is not bound yet, every action is ignored so
            // another screen's playback cannot overwrite these controls.
            if (!isPlayingThisPlaylist())
            {
                return;
            }

            if ("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.STATE");
                intent.getIntExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws IllegalArgumentException when the STATE extra is not a
                // PlaybackState constant name and NullPointerException when the extra is missing,
                // so the sender must always supply a valid name. The PLAYER_TYPE extra is read but
                // its value is not kept.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state)
                {
                    // Preparing shows the pause button at once (updatePlayPauseButtons(true)
                    // passes its check because this playlist is the service's), resets the bar and
                    // time to zero and stops any blink left from an earlier pause, so the new
                    // track starts from a clean display.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // update controls
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break; // end Preparing case

                    // onStop sets seekBar to null, so a stop broadcast after the activity restarts
                    // may find the field empty; it is looked up again here before being reset to
                    // zero.
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        stopTimeBlink();

                        // statusText mirrors the last text given to setTrackTitle; the title is
                        // blanked on stop unless it already shows the no_track placeholder, which
                        // is kept so the user still sees the empty-state message.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                    }
                    break; // end Stopped

                    // updateControls reloads duration, position and title from the service and
                    // schedules progressRunnable when the service reports it is playing, so the
                    // bar starts moving again after a resume.
                    case Playing:
                    {
                        // update controls
                        updateControls();

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                    }
                    break; // end Playing case

                    // A pause starts the blinking of the current time; it keeps blinking until
                    // stopTimeBlink runs on the next Preparing, Stopped or Playing state or from
                    // updateControls.
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (progressHider != null)
                        {
                            progressHider.start();
                        }
                    }
                    break; // end Paused
                }

                // After any state change every row is rebound so the adapter can draw the new
                // state. recyclerView is set in onCreate, before onStart registers this receiver.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra uses the same units as getCurrentPosition and the bar's
                // max from getDuration, and the same number feeds TimeFormat.format; a missing
                // extra counts as 0. Nothing happens while seekBar is null, for example after
                // onStop and before updateControls runs again.
                if (seekBar != null)
                {
                    final int position = intent.getIntExtra("com.mivorio.dev850235.app981650.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.NOW_PLAYING_TEXT");
                // Three outcomes: an empty or missing text becomes the no_track placeholder; a
                // non-empty text while the service is Stopped becomes an empty title, unless the
                // placeholder is already showing, in which case the text is kept; otherwise the
                // text is shown as sent. Example: a stopped service that sends a track name while
                // the bar shows that name leaves the title blank.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.ERROR".equals(action))
            {
                // Only a non-null message replaces the title; it then stays until the next state
                // or text broadcast, or updateControls, replaces it.
                String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Reacts to the results of the LOAD, EXPAND and SAVE requests that loadPlaylist,
     * expandPlaylist and savePlaylist send to Audio590254_PlaylistManager. The new list itself is
     * not in the intent; it is read from the manager's static getCurrentPlaylist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Decided before playlist is replaced, because isSamePlaylist compares the
                // service's list with the old local one: it is false when no service is bound or
                // when the service holds a different non-null list, and true when the service has
                // no list or holds this one. Example: the service playing another screen's list
                // gives false, so loading here does not take over that playback.
                boolean updateServicePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateServicePlaylist = false;
                }
                // Both modes are read before the swap because the loaded list carries whatever
                // modes were saved with it; getRepeatMode and getShuffleMode return the values
                // stored in preferences, which the user last chose, and these are written into the
                // new list.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    // The new list is handed to syncServicePlaylist, which may move it onto the
                    // service while keeping the playing track, then shown through refreshList.
                    // refreshList also consumes a pending auto-play request if the service is
                    // already bound.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // update list display
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded list back through the manager, which also sets it
                    // as the manager's current playlist; the PLAYLIST_SAVED broadcast that follows
                    // changes nothing here.
                    savePlaylist();

                    if (updateServicePlaylist)
                    {
                        // audioService is non-null here because updateServicePlaylist starts false
                        // whenever the service is missing. The list is set again after
                        // syncServicePlaylist, and the start position is reset to zero.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // When this list is paused in the service, the blinking current time is
                    // restarted, since refreshing the controls has just stopped it.
                    if (audioService != null && isPlayingThisPlaylist())
                    {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            // if the music is paused, blink the "current time"
                            if (progressHider != null)
                            {
                                progressHider.start();
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // need to expand it
                expandPlaylist();
            }
            else if ("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Follows the same swap as PLAYLIST_LOADED, but does not save (expandPlaylist
                // already asks the manager to save after expanding) and does not refresh the
                // player controls.
                boolean updateServicePlaylist = true;
                if (audioService == null ||
                        audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateServicePlaylist = false;
                }
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio590254_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();

                    // update list display
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (updateServicePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs even when no list came back, so the refresh spinner that expandPlaylist
                // started always stops once expansion ends.
                stopRefreshProgress();
            }
            else if ("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // valueOf throws IllegalArgumentException when the STATUS extra is not a
                // PlaylistStatus name. Only an expansion error needs UI work, because only
                // expansion shows the refresh spinner; load and save errors change nothing on
                // screen.
                final String status = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    //==================================================================================================================
    // PlaylistAdapter.ContextMenuListener
    //==================================================================================================================
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position)
    {
        // Builds the long-press menu for one row. Every entry uses its group id to name the action
        // and the row position as its item id, which is how onContextItemSelected learns the
        // target track. Nothing is added when the playlist is missing or the position is out of
        // range.
        if (playlist != null)
        {
            if (playlist.isValidIndex(position))
            {
                final AudioItem audioItem = playlist.getItem(position);

                if (audioItem != null)
                {
                    // A row with no item gets a generic header and no track info entry, but the
                    // ringtone, sound and share entries below can still be added for it.
                    menu.setHeaderTitle(audioItem.title);

                    menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The ringtone entry is offered only on devices that report telephony;
                // setRingtoneOrSound checks this again and shows a message instead of setting it.
                if (ringtoneEnabled && hasTelephony())
                {
                    menu.add(MENU_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationSoundEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundEnabled)
                {
                    menu.add(MENU_GROUP_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }
                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
                }
                // PlaylistAdapter adds the playback and cache entries. The boolean tells it
                // whether this row is the current track of the list the service is playing, so
                // only that row can get actions tied to the running player.
                PlaylistAdapter.addTrackActions(menu, position, audioItem, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioCacheService);
            }
        }
    }

    //==================================================================================================================
    // PlaylistAdapter.TrackClickListener
    //==================================================================================================================

    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes, such as -1 for a row with no position, are dropped before playTrack
        // can set them as the playlist's current index.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * trackInfoTitle and the trackInfo fields below hold the text shown in DIALOG_TRACK_INFO;
     * showTrackInfo fills them, onPrepareDialog reads them, and onSaveInstanceState stores them so
     * the dialog can be rebuilt after the activity is recreated.
     */
    String trackInfoTitle;

    /**
     * Formats the sharing text for one item as "title (artist, album, year)", leaving out empty
     * parts and the parentheses when all three are empty, then appends the uri for items with a
     * web uri. With no title, the text is the uri alone, or empty when that is also empty. The
     * result always goes through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem nowPlaying)
    {
        String nowPlayingText = "";

        if (nowPlaying != null)
        {
            String title = nowPlaying.title;
            if (title != null && title.length() > 0)
            {
                String artist = nowPlaying.artist;
                String album = nowPlaying.album;
                String year = nowPlaying.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title "Song", artist "", album "LP", year "1999" gives hasArtist false,
                // so the album branch runs and the text becomes "Song (LP, 1999)"; with only the
                // year it becomes "Song (1999)".
                if (hasArtist || hasAlbum || hasYear)
                {
                    title = title + " (";

                    if (hasArtist)
                    {
                        title += artist;
                        if (hasAlbum)
                        {
                            title += ", " + album;
                        }
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        title += album;
                        if (hasYear)
                        {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        title += year;
                    }

                    title += ")";
                }

                // For items with a web uri the uri goes after the title and one space, so shared
                // text carries a link the receiver can open.
                if (nowPlaying.hasWebUri())
                {
                    if (title.length() > 0)
                    {
                        title = title + " ";
                    }
                    title = title + nowPlaying.uri;
                }
                nowPlayingText = title;
            }
            else
            {
                // An item without a title falls back to its uri; an item with neither leaves the
                // text empty, and the listening_to format then gets an empty argument.
                String url = nowPlaying.uri;
                if (url != null && url.length() > 0)
                {
                    nowPlayingText = nowPlaying.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;

    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the track info scroll view; onSaveInstanceState refreshes it from
     * the live view, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;

    /**
     * Posted to uiHandler when the progress dialog is prepared with no item to look up. It keeps
     * only a WeakReference, so a runnable still queued after the activity is gone does not hold
     * it; in that case run returns without doing anything.
     */
    private static class ClearPendingRunnable implements Runnable
    {
        private WeakReference<Audio590254> activityRef;

        public ClearPendingRunnable(final Audio590254 activity)
        {
            activityRef = new WeakReference<Audio590254>(activity);
        }

        @Override
        public void run()
        {
            final Audio590254 activity = activityRef.get();
            if (activity == null)
            {
                return;
            }
            // removeDialog, not dismiss, is used so the managed dialog is thrown away and
            // onCreateDialog builds a new one on the next showDialog.
            activity.removeDialog(DIALOG_PROGRESS);
        }
    }

    /**
     * Posted when an asset track's file descriptor cannot be opened: it closes the progress dialog
     * and shows a long toast naming the track title. Like ClearPendingRunnable, it holds the
     * activity weakly and does nothing once it has been collected.
     */
    private static class MetadataErrorRunnable implements Runnable
    {
        private WeakReference<Audio590254> activityRef;
        private AudioItem audioItem;

        public MetadataErrorRunnable(final Audio590254 activity, final AudioItem item)
        {
            activityRef = new WeakReference<Audio590254>(activity);
            audioItem = item;
        }

        @Override
        public void run()
        {
            final Audio590254 activity = activityRef.get();
            if (activity == null)
            {
                return;
            }

            activity.removeDialog(DIALOG_PROGRESS);
            Toast.makeText(activity,
                    activity.getString(R.string.error_retrieving_metadata, audioItem.title),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the live playback
     * state, for every item of the playlist, on a worker thread. The activity field must be set
     * before execute, as cacheConnection does. doInBackground returns whether any record changed,
     * and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio590254 activity;

        @Override
        protected Object doInBackground(Object... params)
        {
            boolean changed = false;

            // Both the playlist and the cache service are needed; when either is missing the task
            // reports no change and nothing is redrawn.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // With isCacheEnabled false, every fileExists below is false. Kept items then lose
                // their flag and downloaded items go back to NONE.
                boolean cacheKeepFiles = CachePolicy.isCacheEnabled();
                boolean cacheAutoDownload = CachePolicy.isAutoDownloadEnabled();

                // With the audio service bound, the loop also corrects playback flags; without it,
                // the second loop checks only the cache files.
                if (activity.audioService != null)
                {
                    // make sure correct status is displayed if something is playing from a list
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentAudioItem = samePlaylist ?
                            activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int count = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancel in onStop stops it at
                    // the next item rather than after the whole list.
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String key = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentAudioItem);

                            // clear any cruft
                            if (activity.audioCacheService.isTracked(key))
                            {
                                final CacheItem item = activity.audioCacheService.getItem(key);
                                // A cached (kept) item is unflagged when its file is gone, so the
                                // list no longer claims a local copy it cannot play.
                                if (item.cached)
                                {
                                    // make sure the file is actually there
                                    boolean fileExists = cacheKeepFiles && activity.audioCacheService != null && item.fileName != null &&
                                            item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // downloaded but not kept: flag it if the file is there, otherwise reset its state
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cacheKeepFiles && activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();
                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                // Example: an item left QUEUED from an earlier run is queued again
                                // only when automatic download is on and the track is downloadable
                                // and not a live stream; an item still marked PLAYING or STREAMING
                                // that is not the service's current track is set to STOPPED.
                                CacheItem.CacheState itemState = item.state;
                                if (cacheAutoDownload && itemState == CacheItem.CacheState.QUEUED)
                                {
                                    // queue again the items that can be cached
                                    if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                                    {
                                        activity.audioCacheService.queueDownload(audioItem.uri);
                                    }
                                }
                                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING)
                                {
                                    // no longer playing, at least
                                    if (!samePlaylist || !isCurrent)
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // update the status of the current track
                            if (samePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service, playback statuses are left untouched and only
                    // the cache flags are checked against the files.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i)
                    {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            final String key = audioItem.uri;
                            if (activity.audioCacheService.isTracked(key))
                            {
                                final CacheItem item = activity.audioCacheService.getItem(key);
                                if (item.cached)
                                {
                                    // make sure the file is actually there
                                    boolean fileExists = cacheKeepFiles && activity.audioCacheService != null && item.fileName != null &&
                                            item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();
                                    if (!fileExists)
                                    {
                                        activity.audioCacheService.setItemFlag(key, false);
                                        changed = true;
                                    }
                                }
                                else
                                {
                                    // downloaded but not kept: flag it if the file is there, otherwise reset its state
                                    if (item.state == CacheItem.CacheState.DOWNLOADED)
                                    {
                                        boolean fileExists = cacheKeepFiles && activity.audioCacheService != null && item.fileName != null &&
                                                item.fileName.length() > 0 && new File(activity.audioCacheService.getCachedFilePath(item.fileName)).exists();
                                        if (fileExists)
                                        {
                                            activity.audioCacheService.setItemFlag(key, true);
                                        }
                                        else
                                        {
                                            activity.audioCacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed into a Boolean because the task's result type is Object;
            // onPostExecute casts it back.
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // Runs on the main thread. A cancelled task does not redraw, and an unchanged result
            // skips the redraw as well.
            if (!isCancelled())
            {
                final boolean changed = ((Boolean)result).booleanValue();
                if (changed && activity.recyclerView != null)
                {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled()
        {
        }
    }

    private static boolean enabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be reached
     * for the given name.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private final static String TAG = "Audio";
    private final static String EVENT_SUFFIX = "_event";

    /**
     * Context menu group ids. onContextItemSelected switches on the group id alone and reads the
     * row position from the item id, so each value must stay distinct from every other group used
     * in these menus.
     */
    private final static int MENU_GROUP_RINGTONE = 1;
    private final static int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private final static int MENU_GROUP_ALARM_SOUND = 3;
    private final static int MENU_GROUP_SHARE = 4;
    private final static int MENU_GROUP_DOWNLOAD = 11;
    private final static int MENU_GROUP_UNFLAG_TO_DOWNLOAD = 12;
    private final static int MENU_GROUP_UNFLAG_TO_DELETE = 13;
    private final static int MENU_GROUP_PLAY = 14;
    private final static int MENU_GROUP_MISC = 15;
    private final static int MENU_GROUP_PAUSE = 16;
    private final static int MENU_GROUP_STOP = 17;
    private final static int MENU_GROUP_RESET = 18;
    private final static int MENU_GROUP_FLAG_TO_DELETE = 19;
    private final static int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Managed dialog ids for showDialog, removeDialog, onCreateDialog and onPrepareDialog; the two
     * values must differ.
     */
    final static int DIALOG_PROGRESS = 3;
    final static int DIALOG_TRACK_INFO = 2;

    /**
     * The first three codes both mark which sound is being set and serve as the runtime permission
     * request code, so onRequestPermissionsResult and requestStoragePermissionAndSet can map each
     * back to a RingtoneManager type. WRITE_SETTINGS_PERMISSION_REQUEST is the
     * startActivityForResult code for the system settings screen and is checked in
     * onActivityResult.
     */
    private final static int EXTERNAL_STORAGE_PERMISSION_REQUEST = 1;
    private final static int NOTIFICATION_SOUND_PERMISSION_REQUEST = 2;
    private final static int ALARM_SOUND_PERMISSION_REQUEST = 3;
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * -1 means the app name resource is not resolved yet; onCreate fills it once, and it is used
     * for the fallback share text.
     */
    int appNameResId = -1;
    private int toolbarColor;
    /**
     * Last title passed to setTrackTitle, even when the title view is missing; it is compared with
     * the no_track placeholder in several places and saved under StatusText.
     */
    private String statusText;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 for none. It is consumed once, by
     * refreshList or onServiceConnected, whichever first finds both the playlist and the service
     * ready.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once both the playlist and the service are ready; refreshList
     * and onServiceConnected clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Records a spinner request made before the refresh menu item existed, so onCreateOptionsMenu
     * can start it later; it is saved in instance state too.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track resources need expansion through the playlist manager; it decides
     * whether onRestart reloads and onStop saves the list.
     */
    private boolean playlistExpandable;
    private MenuItem refreshMenuItem;
    /**
     * Set to true when the instance is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    /**
     * The list shown and controlled by this screen. The receivers can replace it, and
     * onServiceConnected swaps it for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * -1 in both means no permission flow is in progress. pendingTrackIndex holds the playlist
     * position the sound is taken from.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Taken from the binder in onServiceConnected; it stays null until then and is cleared in
     * onDestroy, so most uses check it first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Player type read from preferences in each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * One reused Toast, so quick taps on shuffle or repeat replace the message on screen instead
     * of queueing a new toast per tap.
     */
    private Toast toast = null;

    /**
     * Created on the thread that builds the activity; showTrackInfo and the metadata error paths
     * post their dialog work through it.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Set when the cache service connects; CacheSyncTask and the cache context menu actions use
     * it, and fall back to intents sent to AudioCacheService when it is null.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheApi cacheApi;

    /**
     * Tints used by the player bar; applyThemeColors replaces both, and updateShuffleIndicator and
     * updateRepeatIndicator use them to show which modes are on.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    /**
     * View references looked up lazily by their setters; onStop clears trackTitleView and seekBar,
     * and playTrack clears trackTitleView, so the next use looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    /**
     * Started when the cache service connects; cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * These switches gate the context menu entries, and onContextItemSelected checks them again
     * before acting.
     */
    private boolean showShareAction = true;
    private boolean ringtoneEnabled = true;
    private boolean notificationSoundEnabled = true;
    private boolean alarmSoundEnabled = true;
    private boolean shareEnabled = true;
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Item whose track info is being fetched. It is saved under GettingTrackInfo, so a recreated
     * activity knows a lookup was running and onCreate loads the list with a zero age limit.
     */
    AudioItem pendingItem;
    /**
     * Written by Audio590254DownloadCallback and read by isNewUri. volatile keeps the latest write
     * visible across threads. It is saved and restored under "LastBad7Html".
     */
    volatile String lastBadUri;
    /**
     * The running metadata task; the progress dialog's cancel listener and onDestroy cancel it,
     * and showTrackInfo and resetTrackInfo clear it when the lookup ends.
     */
    LoadTask pendingTask;

    protected LinearLayoutManager layoutManager;

    private boolean timeTextVisible = false;
    /**
     * Each run of the runnable sets the current time view to match timeTextVisible and then flips
     * the flag, so successive runs alternate: a false flag hides the text, and the next run shows
     * it. It does nothing while the view is missing.
     */
    private BlinkController progressHider = new BlinkController(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(timeTextVisible ? View.VISIBLE : View.INVISIBLE);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Reads the service position, updates the bar and time text, and posts itself again one second
     * later while the service reports playing, so the updates stop on their own once playback
     * stops. A position of -1 is passed to the bar unchanged while the text shows "0:00".
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
            {
                return;
            }

            if (seekBar == null)
            {
                return;
            }

            final int currentPosition = audioService.getCurrentPosition();
            if (currentPosition != -1)
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText(TimeFormat.format(currentPosition));
            }
            else
            {
                seekBar.setProgress(currentPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    //==================================================================================================================
    // listener for when audio binding completes
    //==================================================================================================================
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        // On connect the activity takes the service, refreshes the controls, then reconciles
        // playlists: a service with no list or an empty list gets this one; a service holding the
        // same list lends its instance to this screen and the adapter, so both share one current
        // index; a service holding another list is left alone. A pending auto-play request is
        // consumed last.
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            // The service instance comes from the binder's reference and can be null, so the code
            // below checks audioService before every use.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();

            serviceBound = true;

            // The controls are refreshed before the playlists are reconciled, so they first
            // reflect the service's own list; the indicators at the end are updated once the
            // reconciling is done.
            updateControls();

            if (audioService != null)
            {
                if (isPlayingThisPlaylist() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    // if the music is paused, blink the "current time"
                    if (progressHider != null)
                    {
                        progressHider.start();
                    }
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (servicePlaylist.size() == 0)
                {
                    // set the list on the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else
                {
                    boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                    if (samePlaylist)
                    {
                        // take over the service's playlist
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track request takes priority over the generic start of track 0; both
                // flags are cleared so the request runs only once.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);

                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);

                    autoPlayPending = false;
                }
            }

            // update list display
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * serviceBinding is set when bindService is called (in onStart or playTrack) and guards the
     * unbind in onStop; serviceBound is set once the connection arrives. Each onStop resets both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * On connect the cache service first switches its data file and loads the second file, and
     * only then does CacheSyncTask start reading items, so the task sees the loaded records.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder iBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio590254_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio590254.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // cacheApi is cleared, while audioCacheService keeps its last reference.
            cacheServiceBound = false;
            cacheApi = null;
        }
    };

    private boolean cacheServiceBound;
    //==================================================================================================================
    // helpers
    //==================================================================================================================
    private static String getEventName()
    {
        return TAG.toLowerCase() + EVENT_SUFFIX;
    }
    /**
     * Maps the three RingtoneManager types to the labels used in error messages; any other value
     * throws IllegalArgumentException. The permission flow passes only these three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadUri. For a live stream the
     * progress dialog starts a network lookup only when this is true, and otherwise shows the info
     * with an empty result.
     */
    private boolean isNewUri(String url)
    {
        if (url == null)
        {
            return false;
        }

        if (!url.equals(lastBadUri))
        {
            return true;
        }

        return false;
    }

    /**
     * Starts a rebuild of the list through the playlist manager. A skeleton playlist carrying the
     * name, source, current modes and this class's name as id is stored as the manager's current
     * playlist before the intent is sent, and the intent carries the resource arrays and the JSON
     * file name. The result arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs
     * until then.
     */
    private void expandPlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590254_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio590254/playlist_981650_850235_590254";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio590254_PlaylistManager.setCurrentPlaylist(expander.build());

        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590254_track_files);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590254_track_titles);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590254_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590254_track_types);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590254_playlist.json");
        // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
        // of the receiver does not save again.
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playlistIntent);

        startRefreshProgress();
    }

    /**
     * Asks the manager to load the saved JSON list, passing the caller's age limit; onCreate
     * passes 0 while restoring the track info dialog and DateUtils.DAY_IN_MILLIS (86,400,000 ms)
     * otherwise. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMilliSecs)
    {
        Intent playlistIntent = new Intent("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.action.LOAD", null, this, Audio590254_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590254_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playlistIntent);
    }

    /**
     * The current list is stored as the manager's current playlist before the SAVE intent goes
     * out.
     */
    private void savePlaylist()
    {
        Intent playlistIntent = new Intent("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.action.SAVE", null, this, Audio590254_PlaylistManager.class);
        playlistIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590254_playlist.json");
        Audio590254_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    // hands a newly loaded playlist to the audio service, keeping its current track and playback state
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist just before calling, so the isEqualTo check
        // compares the service list with the new one.
        if (audioService != null && newPlaylist != null)
        {
            // When the service has no list yet, the reconciling is skipped and the new list is
            // simply handed over with start position 0.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // A service playing a different playlist is left untouched: the method returns
                    // before setPlaylist.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The new list's current index is recovered from the service. If the service
                    // list's own index is -1 or no longer points at the service's current item,
                    // the item is searched for in the new list, first as an item and then by uri.
                    // Example: the service plays the track at index 3 and the reloaded list gains
                    // one track before it; indexOf returns 4, so the new list's current index
                    // becomes 4.
                    int currentItem = servicePlaylist.getCurrentIndex();
                    if (currentItem == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(currentItem), audioService.getCurrentItem()))
                    {
                        final AudioItem currentServiceItem = audioService.getCurrentItem();
                        if (currentServiceItem != null)
                        {
                            currentItem = newPlaylist.indexOf(currentServiceItem);
                            if (currentItem == -1)
                            {
                                currentItem = newPlaylist.indexOfUri(currentServiceItem.uri);
                            }
                        }
                        else
                        {
                            currentItem = -1;
                        }
                    }

                    // A -1 result, when the playing track is absent from the new list, leaves the
                    // new list's own index unchanged.
                    if (newPlaylist.isValidIndex(currentItem))
                    {
                        newPlaylist.setCurrentIndex(currentItem);
                    }
                }

                // keep the playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    //==================================================================================================================

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            // stop refresh progress
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * If onCreateOptionsMenu has not yet given the refresh item, the request is remembered in
     * startProgressWhenReady and carried out when the menu is built.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    //==================================================================================================================
    // helpers
    //==================================================================================================================
    private SharedPreferences getPrefs()
    {
        // A preferences file separate from getPreferences; it holds only REPEAT_MODE and
        // PLAYLIST_MODE.
        return getSharedPreferences("com.mivorio.dev850235.app981650.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, OFF when none is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. Because
     * valueOf never returns null, the fallback chain below (playlist, then service, then OFF)
     * applies only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeatMode = audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE with
     * SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        final SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Saves into the activity's private preferences the first fully visible row, or 0 when none is
     * fully visible, together with the playlist's playback state name and current index.
     * refreshList reads listIndex back to restore the scroll. Nothing is saved before
     * layoutManager exists.
     */
    private void savePlaylistState()
    {
        // save the list position and the playlist state
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * False when the service or the local list is missing; otherwise isSamePlaylist decides, and
     * the service's list may be null at that point.
     */
    private boolean isPlayingThisPlaylist()
    {
        if (audioService == null)
        {
            return false;
        }
        if (playlist == null)
        {
            return false;
        }

        // get the currently playing list and see if we match
        final Playlist servicePlaylist = audioService.getPlaylist();
        return playlist.isSamePlaylist(servicePlaylist);
    }

    /**
     * From API 23 (M) writing system settings, needed to change sounds, requires the separate
     * grant that Settings.System.canWrite reports; older versions always allow it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE, as on devices
     * with no phone radio, returns false.
     */
    private boolean hasTelephony()
    {
        final TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the player bar from the service. seekBar is looked up again on every call. When
     * this list is the service's list, the bar is enabled, its max is set to the duration and it
     * shows the current position; otherwise everything is reset to zero, the no_track placeholder
     * and play.
     */
    private void updateControls()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlayingThisPlaylist())
            {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view
                    // has been found yet, or the title is unset or the placeholder, so an error
                    // message or text set by a broadcast is not overwritten.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    String position;
                    int currentPosition = audioService.getCurrentPosition();
                    // A position or duration of -1 from the service is shown as "0:00" rather than
                    // being formatted.
                    if (currentPosition != -1)
                    {
                        seekBar.setProgress(currentPosition);
                        position = TimeFormat.format(currentPosition);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        position = "0:00";
                    }
                    setCurrentTimeText(position);

                    String duration;
                    int currentDuration = audioService.getDuration();
                    if (currentDuration != -1)
                    {
                        duration = TimeFormat.format(currentDuration);
                    }
                    else
                    {
                        duration = "0:00";
                    }
                    setTotalTimeText(duration);

                    // This starts progressRunnable's one-second chain while the service reports
                    // playing.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the old one on every call. Only user drags seek, and
                // only when this list is the one playing; programmatic setProgress calls arrive
                // with fromUser false and are ignored.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // if this service is selected and playing
                                if (isPlayingThisPlaylist())
                                {
                                    // set the playback position
                                    audioService.seekTo(progress);
                                }

                                // set the displayed time using this seekbar's value
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                };
                seekBar.setOnSeekBarChangeListener(listener);

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopTimeBlink();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Ends a track info lookup: clears the pending task and item at once, so cancelling the
     * progress dialog no longer reaches the finished task, then posts the dialog work to
     * uiHandler.
     */
    void showTrackInfo(final AudioItem audioItem, final DownloadResult result)
    {
        pendingTask = null;
        pendingItem = null;

        if (uiHandler == null)
        {
            return;
        }

        uiHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                removeDialog(DIALOG_PROGRESS);

                String nowPlayingText = "";
                String status = "";

                // The result is compared by reference with DownloadResult.empty(); for a real
                // result the status text lists online or offline (online nonzero means online),
                // listener counts, peak, maximum and bitrate, one per line using the system line
                // separator.
                if (result != null && result != DownloadResult.empty())
                {
                    String sep = System.getProperty("line.separator");

                    status = getString(result.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline) + sep + getString(R.string.metadata_current_listeners,
                                    result.currentListeners,
                                    result.uniqueListeners) + sep + getString(R.string.metadata_peak_listeners,
                                    result.peakListeners) + sep + getString(R.string.metadata_max_listeners,
                                    result.maxListeners) + sep + getString(R.string.metadata_bitrate,
                                    result.bitrate);

                    // A non-empty song title from the result goes under the track title after a
                    // blank line; otherwise the track title is shown alone.
                    if (result.getSongTitle().length() > 0)
                    {
                        nowPlayingText = audioItem.title +
                                sep + sep + result.getSongTitle();
                    }
                    else
                    {
                        nowPlayingText = audioItem.title;
                    }
                }
                else
                {
                    nowPlayingText = audioItem.title;
                }

                // Artist, album and year are left empty in this path, so onPrepareDialog hides
                // those sections and shows the title, the status block in trackInfoShoutcast and
                // the description.
                trackInfoTitle = nowPlayingText;
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoShoutcast = status;
                trackInfoDescription = audioItem.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_TRACK_INFO);

                isNewUri(audioItem.uri);
            }
        });
    }

    /**
     * The pending track info lookup is over.
     */
    void resetTrackInfo()
    {
        pendingTask = null;
        pendingItem = null;
    }

    /**
     * A new lookup's dialog opens at the top.
     */
    void resetTrackInfoScroll()
    {
        trackInfoScrollY = 0;
    }

    /**
     * An info dialog left from an earlier lookup is dropped, so showDialog builds a fresh one.
     */
    void prepareTrackInfoDialog()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The shuffle button is only tinted when shuffle is on; sequential and any other mode restore
     * the plain shuffle icon with the inactive tint. A null mode throws NullPointerException in
     * the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the shuffle mode to the local list, to the service's list and to preferences. The
     * local list is reshuffled when SHUFFLE is chosen; the service's list is reshuffled only when
     * its order differs from the local list. Example: after onServiceConnected both fields refer
     * to one object, hasSameOrder is true, and the list is shuffled once, not twice. With no local
     * list, the service's list is always reshuffled.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String notification)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Menu selections pass null and so show no toast; the indicator button passes a message.
        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * Off shows the plain repeat icon with the inactive tint, one-track shows the repeat-one icon,
     * and all-tracks shows the plain icon, both of the latter with the active tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    button.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The mode is applied to the service first, then to the local list, then stored under
     * REPEAT_MODE, so getRepeatMode returns it from now on.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String notification)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (notification != null && notification.length() > 0)
        {
            showToast(notification);
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and this list is the
     * service's list. Example: the service playing another screen's list calls this with true, but
     * showPause is false and play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (showPause)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (showPause)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the index on the local list first, then gets the item through the adapter; with no item
     * the method returns without contacting the service. With a bound service the list is handed
     * over and a play intent carrying TRACK_INDEX is sent; without one, only the current index
     * changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ?
                adapter.getItem(index) :
                null;
        if (audioItem == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);

            // make the list play
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", index);

            startService(playIntent);

            // Cleared so the next setTrackTitle looks the title view up again.
            trackTitleView = null;

            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls, as updateControls does here for an
            // already bound service.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Does nothing until the current time view has been found; otherwise stops the blink and
     * forces the text visible, because the blink may have stopped while it was hidden.
     */
    private void stopTimeBlink()
    {
        if (progressHider == null)
        {
            return;
        }
        if (currentTimeView == null)
        {
            return;
        }

        progressHider.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }

    /**
     * statusText is set even when the view cannot be found, so the placeholder checks and the
     * saved state still see the latest title.
     */
    private void setTrackTitle(String trackTitle)
    {
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks SetRingtoneService to use the track at the given position as the ringtone, notification
     * or alarm sound. External storage must be mounted and the item must exist and not be a live
     * stream, and a ringtone also needs telephony. Each failing check shows a long toast instead.
     * Example: position -1 fails isValidIndex, audioItem stays null, and the could-not-get-item
     * toast appears.
     */
    private void setRingtoneOrSound(int position, int ringtoneType)
    {
        final String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState))
        {
            if (playlist != null)
            {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position))
                {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null)
                {
                    boolean isLive = audioItem.trackType.isLiveStream();
                    if (isLive)
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    }
                    else
                    {
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            final Toast toast = Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG);
                            toast.show();
                        }
                        else
                        {
                            final Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_ITEM", audioItem);
                            // The playlist's audio folder travels with the item and the type, so
                            // the service can find the track's file.
                            intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    final Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                    toast.show();
                }
            }
            else
            {
                Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else
        {
            final String name = getRingtoneTypeName(ringtoneType);
            final String message = getString(R.string.unable_to_set_no_external_storage, name);
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Empty or null messages are ignored; the toast is created once and its text replaced on later
     * calls.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the active tint from highlightColor, or, when it is -1, from a contrast color of the
     * toolbar theme. The inactive tint is derived from the theme and the active tint, or equals
     * the active tint when no toolbar theme is set. With -1 and no toolbar theme, activeColor
     * keeps its previous value. Buttons and texts get the active tint, and the shuffle and repeat
     * indicators the inactive tint until their update methods run.
     */
    private void applyThemeColors(int highlightColor)
    {
        int extractedColor = -1;
        if (highlightColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                extractedColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                activeColor = extractedColor;
            }
        }
        else
        {
            activeColor = highlightColor;
        }
        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), activeColor);
        }

        ImageView buttonView = (ImageView)findViewById(R.id.play);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.pause);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }

        buttonView = (ImageView)findViewById(R.id.prev);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.next);
        if (buttonView != null)
        {
            buttonView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        buttonView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (buttonView != null)
        {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        buttonView = (ImageView)findViewById(R.id.indicator_repeat);
        if (buttonView != null)
        {
            buttonView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(activeColor);
        }
    }

    //==================================================================================================================
    // overrides
    //==================================================================================================================
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Sets up views and listeners, restores saved state, records the auto-play request, then
        // gets the playlist: it is loaded through the manager for expandable lists, built directly
        // from the resource arrays otherwise, or left to a manager run already in progress.
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio590254_activity_title);

        // get the music controls view stub and load it
        final ViewStub musicControlStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlStub != null)
        {
            musicControlStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicControlStub.setInflatedId(View.NO_ID);
            // inflate replaces the stub with the music_controls layout; when it yields no view the
            // stub is hidden.
            final View childView = musicControlStub.inflate();
            if (childView == null)
            {
                musicControlStub.setVisibility(View.GONE);
            }
        }

        // setup the play/pause buttons
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton previousButton = (ImageButton)findViewById(R.id.prev);
        if (previousButton != null)
        {
            previousButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }

        final ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
        {
            shuffleButton.setOnClickListener(this);
        }

        final ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
        {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // The list's size is fixed by the adapter contents, not by item changes, so layout passes
        // are skipped on item updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1)
        {
            appNameResId = AppTitleHelper.getAppNameResId(this);
        }

        // The local showingTrackInfo shadows the field; it is set only from saved state and
        // decides, with isGettingInfo, the age limit of the first load.
        boolean isGettingInfo = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a lookup was running when the activity was destroyed.
            isGettingInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is shown at once, before the service connects.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }

        // Only an explicit AutoPlayTrack index starts playback from this screen's launch; the
        // generic start of track 0 is switched off here.
        autoPlayPending = false;

        // When the manager is idle, its run is started or skipped here; when busy, the activity
        // waits for the broadcast that run will send.
        if (!Audio590254_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio590254_track_types,
                    R.array.Audio590254_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 0 is passed while a track info dialog is being restored or a lookup was running,
                // DateUtils.DAY_IN_MILLIS otherwise.
                loadPlaylist(showingTrackInfo || isGettingInfo ?
                        0L :
                        DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays with the stored modes and this class's name as id, then shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio590254/playlist_981650_850235_590254";
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(this,
                        R.array.Audio590254_track_files,
                        R.array.Audio590254_track_titles,
                        R.array.Audio590254_track_descriptions,
                        R.array.Audio590254_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        }
        else
        {
            // the playlist is already being loaded or expanded
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio590254_track_types,
                        R.array.Audio590254_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion still running from before gets its spinner back.
            if (Audio590254_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is showing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 derives the tints from the toolbar theme until onToolbarSwatchReady supplies a color.
        applyThemeColors(-1);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Creates the adapter on first use and later only swaps its playlist, then scrolls to the
     * saved listIndex. When both the list and the service are ready, it also consumes a pending
     * auto-play request.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio590254));
        }
        else
        {
            final PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // The requested track plays only when the service is stopped, or is paused on
                // another list. The request is dropped either way.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // No request pending: the method returns here, before autoPlayPending would be
                // cleared.
                if (!autoPlayPending)
                {
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Track 0 plays under the same rule as an explicit track: a stopped service, or
                // one paused on another list.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio590254_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return TAG;
    }

    /**
     * Inflates the list menu, pins share to the toolbar when showShareAction is set and removes it
     * otherwise, and keeps the refresh item only when needRefreshAction is set. A spinner
     * requested before the menu existed starts now that refreshMenuItem is known.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        final MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            final MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument onCreateOptionsMenu gets the inflater and the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null)
        {
            final SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the "on" item.
                int selectedSubItem = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;

                MenuItem subItem = subMenu.findItem(selectedSubItem);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            final SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // The repeat group defaults to off, so a mode not matched by the switch checks the
                // off item.
                int selectedSubItem = R.id.repeat_mode_off;
                switch (getRepeatMode())
                {
                    case ALL_TRACKS:
                        selectedSubItem = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        selectedSubItem = R.id.repeat_mode_single;
                        break;
                }

                MenuItem subItem = subMenu.findItem(selectedSubItem);
                if (subItem != null)
                {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the list menu. handled decides whether the base class also sees the item; the repeat
     * entries count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;

            case R.id.refresh:
            {
                // The scroll position is saved first, because the refreshList that follows a
                // successful expansion scrolls back to the saved listIndex.
                savePlaylistState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;

            // Builds the share text from the service's now-playing text plus the current item's
            // web uri. Without a current service track it uses the local list's current item
            // through buildNowPlayingText, and with nothing at all it falls back to listening_to
            // with the app name.
            case R.id.share:
            {
                String toShare = "";
                if (audioService != null && audioService.hasCurrentTrack())
                {
                    String currentTitle = audioService.getNowPlayingText();
                    // The service's text is skipped when it is empty or equals the no_track
                    // placeholder, so the placeholder is never shared.
                    if (currentTitle != null && currentTitle.length() > 0 &&
                            !currentTitle.equals(getString(R.string.no_track)))
                    {
                        toShare = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri())
                    {
                        final String url = currentItem.uri;
                        if (toShare.length() > 0)
                        {
                            toShare = toShare + " ";
                        }
                        toShare = toShare + url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem nowPlaying = playlist.getCurrentItem();

                    toShare = buildNowPlayingText(nowPlaying);
                }

                if (toShare.length() == 0)
                {
                    toShare = getString(R.string.listening_to,
                            AppTitleHelper.getAppName(this, appNameResId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                startActivity(shareIntent);

                handled = true;
            }
            break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = item.getItemId() == R.id.shuffle_mode_off ?
                        Playlist.ShuffleMode.SEQUENTIAL :
                        Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
            }
            break;

            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                if (item.getItemId() == R.id.repeat_mode_single)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                }
                else if (item.getItemId() == R.id.repeat_mode_all)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                }

                if (playlist != null)
                {
                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
            {
                if (audioService != null)
                {
                    // Stop goes to the service class via its own stop action; with no bound
                    // service nothing is sent, yet the item still counts as handled.
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }

                handled = true;
            }
            break;
        }

        if (!handled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Handles the return from the system write-settings screen. The result code is not used;
     * canWriteSettings is checked again. If the grant arrived, the saved request continues to the
     * storage permission step; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same listener serves both buttons and tells them apart by the button id passed to
     * onClick; a back-press cancel goes to onCancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Saves the pending request before showing the dialog, because the answer comes back through
     * onActivityResult after the system settings screen opens for this package. Every path other
     * than OK clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        String message = getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev850235.app981650"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                    }
                    break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Saves the pending request, then: without the storage permission, shows an explanation dialog
     * when the platform advises one and otherwise asks directly, with the answer arriving in
     * onRequestPermissionsResult; with the permission, sets the sound at once and clears the
     * pending request.
     */
    private void requestStoragePermissionAndSet(int requestCode, int position)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Do not have the permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals requestCode here unless a later call
                                // changed it, and it is the code onRequestPermissionsResult maps
                                // back to the sound type.
                                ActivityCompat.requestPermissions(Audio590254.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(message, listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else
        {
            // already has permission
            switch (requestCode)
            {
                case EXTERNAL_STORAGE_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND_PERMISSION_REQUEST:
                    setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Routes the player bar buttons. Play, pause and stop send intents to the bound service.
     * Previous and next go through the service when it plays this list, and otherwise only move
     * the local current index and redraw. Shuffle toggles, and repeat cycles through OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }

        final int id = v.getId();
        if (id == R.id.play)
        {
            // get the audio service and start it
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // make the list play
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Play starts at the local list's current index, or at 0 when there is no list.
                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            // pause the audio service
            if (audioService != null)
            {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                startService(pauseIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // isPlayingThisPlaylist returns true only with a bound service, so audioService is
            // non-null inside this branch.
            if (isPlayingThisPlaylist())
            {
                Intent previousIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(previousIntent);
            }
            else if (playlist != null)
            {
                playlist.previous();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast toast = Toast.makeText(Audio590254.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.next)
        {
            if (isPlayingThisPlaylist())
            {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            }
            else if (playlist != null)
            {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                Toast toast = Toast.makeText(Audio590254.this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                toast.show();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            final Playlist.ShuffleMode currentMode = getShuffleMode();
            if (currentMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            final Playlist.RepeatMode currentMode = getRepeatMode();
            switch (currentMode)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Binds the audio service unless it is already bound or a bind is under way, binds the cache
     * service, registers the three receivers (each only once, since onStop clears the fields), and
     * refreshes the controls last, so a service that is already bound shows its state at once.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!serviceBinding)
            {
                serviceBinding = true;

                // bind to the audio service if not bound or binding yet
                Intent playIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);

                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound)
        {
            // bindService returns whether the bind was started, so this flag is set before the
            // connection arrives and onStop unbinds even when the service never connected.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter statusFilter = new IntentFilter("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
            statusFilter.addAction("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED");
            statusFilter.addAction("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED");
            statusFilter.addAction("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED");
            statusFilter.addAction("com.mivorio.dev850235.app981650.broadcast.ERROR");
            statusFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, statusFilter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistManagerFilter = new IntentFilter("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistManagerFilter.addAction("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistManagerFilter.addAction("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistManagerFilter.addAction("com.mivorio.dev850235.app981650.Audio590254.PlaylistManager.broadcast.ERROR");
            playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
            }
        }

        updateControls();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        // The scroll and playback position are saved on every pause, so refreshList can scroll
        // back to them later.
        super.onPause();
        savePlaylistState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart()
    {
        // Only expandable lists reload on return. An EXPANDED status starts a new expansion, and a
        // SAVED status reloads the saved file with a one-day age limit.
        super.onRestart();
        if (playlistExpandable)
        {
            AdManager.resume();
            PlaylistStatus status = Audio590254_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onStop()
    {
        // Saves an expandable list unless the manager is already saving or expanding, cancels the
        // cache sync, unbinds both services, unregisters the receivers, clears the cached views
        // and stops the spinner, undoing onStart.
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio590254_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            // cancel(true) also interrupts the worker, and the loop stops at its next isCancelled
            // check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding is keyed on serviceBinding, which onStart and playTrack set at each
        // bindService call.
        if (serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isParentReachable()
    {
        if (parentChecker.isReachable(this, "material"))
        {
            return true;
        }

        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs the row context menu actions: the group id chooses the action and the item id is the
     * row position set when the menu was built. A -1 item id and unknown groups go to the base
     * class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        final int id = item.getItemId();
        if (id == -1)
        {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId())
        {
            case MENU_GROUP_TRACK_INFO:
            {
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);

                    if (audioItem != null)
                    {
                        // Setting pendingItem before showDialog matters: onPrepareDialog for
                        // DIALOG_PROGRESS reads it and starts the lookup that matches the item's
                        // type.
                        audioItem.trackType.isLiveStream();
                        pendingItem = audioItem;

                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }
            break;

            case MENU_GROUP_RINGTONE:
                if (!ringtoneEnabled)
                {
                    break;
                }

                // Without the write-settings grant, the user goes to the settings screen first and
                // onActivityResult continues to the storage step; with it, the storage step starts
                // at once.
                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(EXTERNAL_STORAGE_PERMISSION_REQUEST, id);
                }
                else
                {
                    requestWriteSettingsPermission(EXTERNAL_STORAGE_PERMISSION_REQUEST, id);
                }

                break;

            case MENU_GROUP_NOTIFICATION_SOUND:
                if (!notificationSoundEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                }
                else
                {
                    requestWriteSettingsPermission(NOTIFICATION_SOUND_PERMISSION_REQUEST, id);
                }
                break;

            case MENU_GROUP_ALARM_SOUND:
                if (!alarmSoundEnabled)
                {
                    break;
                }

                if (canWriteSettings())
                {
                    requestStoragePermissionAndSet(ALARM_SOUND_PERMISSION_REQUEST, id);
                }
                else
                {
                    requestWriteSettingsPermission(ALARM_SOUND_PERMISSION_REQUEST, id);
                }
                break;

            case MENU_GROUP_SHARE:
                if (!shareEnabled)
                {
                    break;
                }

                Intent shareIntent = null;

                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        String toShare = buildNowPlayingText(audioItem);
                        if (toShare.length() == 0)
                        {
                            toShare = getString(R.string.listening_to, AppTitleHelper.getAppName(this, appNameResId));
                        }

                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, toShare);
                    }
                    else
                    {
                        Toast toast = Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                        toast.show();
                    }
                }
                else
                {
                    Toast toast = Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }

                if (shareIntent != null)
                {
                    startActivity(shareIntent);
                }

                break;

            case MENU_GROUP_UNFLAG_TO_DELETE:
            {
                if (playlist != null && audioCacheService != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;

            case MENU_GROUP_FLAG_TO_DELETE:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        // With the cache service bound the item is deleted directly; otherwise a
                        // DELETE intent carrying the uri starts the service to do it.
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", audioItem.uri);

                            startService(deleteIntent);
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_PLAY:
            {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_GROUP_MISC:
            {
                playTrack(id);

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

            case MENU_GROUP_DOWNLOAD:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator.next,
                        // because PendingIntents that differ only in extras would otherwise match
                        // and share one another's extras.
                        int requestCode = IdGenerator.next();

                        // after download, want to play the file
                        Playlist newList = playlist;
                        String title = audioItem.title;
                        // The play intent is wrapped in a PendingIntent so the cache service can
                        // start playback of this index once the download ends. It carries the
                        // playlist id, the manager prefix, the title when present, and a second
                        // PendingIntent that loads the saved playlist file.
                        Intent playIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", id);
                        playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                        if (newList != null)
                        {
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_ID", newList.id);
                        }
                        playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_MANAGER_PREFIX", Audio590254_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TITLE", title);
                        }

                        Intent loadIntent = Audio590254_PlaylistManager.createLoadIntent(this, "Audio590254_playlist.json");

                        playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        final PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            if (audioCacheService != null)
                            {
                                // The bound cache service starts the download with the play
                                // intent; otherwise a DOWNLOAD intent asks the service to
                                // auto-play through the same PendingIntent.
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT", playPendingIntent);

                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast toast = Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG);
                            toast.show();
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_UNFLAG_TO_DOWNLOAD:
            {
                if (playlist != null)
                {
                    final AudioItem audioItem = playlist.getItem(id);
                    if (audioItem != null)
                    {
                        if (audioItem.isDownloadable() && !audioItem.trackType.isLiveStream())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.queueDownload(audioItem.uri);
                            }
                            else
                            {
                                final Intent downloadIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);

                                startService(downloadIntent);
                            }
                        }
                    }
                }
            }
            break;

            case MENU_GROUP_PAUSE:
            {
                // Pause and stop act only on the current track of the list the service is playing;
                // for any other row the entry does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    // stop the player for a while
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(pauseIntent);
                }
            }
            break;

            case MENU_GROUP_STOP:
            {
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(stopIntent);
                }
            }
            break;

            case MENU_GROUP_RESET:
            {
                // Reset on the playing track also rewinds the player to 0; on any other row only
                // the cached progress goes back to 0, and only when the cache service is bound.
                // The list is redrawn only when something changed.
                if (audioService != null && playlist != null)
                {
                    boolean updateList = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        audioService.seekTo(0);

                        if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        }
                        updateList = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setItemProgress(playlist.getUri(id), 0);
                        updateList = true;
                    }

                    if (updateList)
                    {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saves the track info state so a recreated activity can reopen the dialog, the last uri
        // in lastBadUri, the refresh flags and the title. The scroll offset is read from the live
        // dialog view only while the dialog shows; otherwise no offset is saved.
        super.onSaveInstanceState(outState);

        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected Dialog onCreateDialog(final int id)
    {
        // Builds the two managed dialogs once; removeDialog discards them so the next showDialog
        // builds them again.
        switch (id)
        {
            case DIALOG_PROGRESS:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the running lookup; with no task,
                        // as when the lookup has just ended, the dialog stays managed as it is.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });

                return progressDialog;
            }

            // The info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
            // OK and cancel both clear showingTrackInfo, so the dialog is not restored later.
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        // Runs on every showDialog. For track info it fills the view from the saved fields; for
        // the progress dialog it starts the lookup for pendingItem.
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (textView != null)
                    {
                        // An empty title shows the track_has_no_title string.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each optional section (artist, album, year, trackInfoShoutcast, description)
                    // shows its heading, line and text only when its field is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null)
                        {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is posted so it runs after the dialog lays out its
                                // content; scrolling earlier would hit a view with no height yet.
                                // It is applied only when a description is present.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (heading != null)
                        {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null)
                        {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null)
                        {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }

                break;
            }

            case DIALOG_PROGRESS:
            {
                // Picks the lookup by item type: a live stream gets a network Downloader unless
                // its uri equals lastBadUri, an asset gets AssetMetadataTask on a file descriptor,
                // and any other item gets FileMetadataTask on its uri. Each callback ends by
                // calling showTrackInfo or the reset methods.
                final AudioItem audioItem = pendingItem;
                if (audioItem != null)
                {
                    if (audioItem.trackType.isLiveStream())
                    {
                        // pendingItem and pendingTask will be reset in showTrackInfo()

                        if (isNewUri(audioItem.uri))
                        {
                            pendingItem = audioItem;

                            final Downloader task = new Downloader(new Audio590254DownloadCallback(this, audioItem));
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                        else
                        {
                            showTrackInfo(audioItem, DownloadResult.empty());
                        }
                    }
                    else
                    {
                        // pendingItem and pendingTask will be reset
                        pendingItem = audioItem;

                        final TrackInfoListener callback = new Audio590254TrackInfoCallback(this, audioItem);
                        if (audioItem.isAsset())
                        {
                            final AssetMetadataTask task = new AssetMetadataTask(callback);
                            pendingTask = task;

                            try
                            {
                                // Assets live under the playlist's audio folder when it is set, so
                                // "folder/name" is opened; an empty folder leaves the name
                                // unchanged.
                                String filename = audioItem.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    filename = folder + "/" + filename;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();

                                pendingTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new MetadataErrorRunnable(this, audioItem));
                                }
                            }
                        }
                        else
                        {
                            FileMetadataTask task = new FileMetadataTask(callback);
                            pendingTask = task;
                            task.execute(audioItem.uri);
                        }
                    }
                }
                else
                {
                    // No item to look up, for example a progress dialog restored without one: the
                    // close is posted rather than done at once, so it runs after showDialog has
                    // finished.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new ClearPendingRunnable(this));
                    }
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Only the first grant result is checked, and the saved pendingTrackIndex is the target
        // row. The pending request is cleared whatever the outcome, including denial.
        switch (requestCode)
        {
            case EXTERNAL_STORAGE_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case NOTIFICATION_SOUND_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case ALARM_SOUND_PERMISSION_REQUEST:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneOrSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int highlightColor)
    {
        // A barColor of -1 means no color came with the swatch, so the controls keep their
        // background; the highlight color still goes through applyThemeColors, where -1 again
        // falls back to the theme.
        if (barColor != -1)
        {
            toolbarColor = barColor;
            final LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(highlightColor);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Loads the banner into the same container that onCreate uses, after the base class has
        // handled the delayed load.
        AdManager.loadBanner(Audio590254.this, (LinearLayout)findViewById(R.id.contentAdLayout));

    }
    @Override
    protected void onDestroy()
    {
        // The running metadata task is cancelled and the service reference dropped before the base
        // class destroys the activity.
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }
}
