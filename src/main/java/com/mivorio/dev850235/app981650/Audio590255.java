package com.mivorio.dev850235.app981650;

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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

/**
 * The activity is its own click listener for the control buttons and also takes the adapter's
 * track-click and context-menu callbacks; refreshList passes this activity to the PlaylistAdapter
 * constructor three times.
 */
public class Audio590255 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone service's two result actions and unregistered in
     * onStop, together with the other receivers.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces this.playlist
     * and keeps the repeat and shuffle modes from preferences; a not-loaded reply starts an
     * expansion from the resource arrays; an expansion error ends the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts true and is cleared below when the audio service is missing or holds some
            // other playlist.
            boolean isPlayingThisPlaylist = true;
            if ("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so the flag is cleared when there is no service or
                // when the service holds a playlist that is not this one. A service whose playlist
                // is null keeps the flag true, so the new playlist is handed to it below.
                if (Audio590255.this.audioService == null || Audio590255.this.audioService.getPlaylist() != null && !Audio590255.this.audioService.getPlaylist().isSamePlaylist(Audio590255.this.playlist)) {
                    isPlayingThisPlaylist = false;
                }
                // The modes are read before the playlist is swapped, so the saved preference
                // replaces whatever modes the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager and this activity exchange playlists through this static slot. Null
                // means the load produced nothing to apply, and the screen is left as it was.
                Playlist loaded = Audio590255_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    Audio590255.this.playlist = loaded;
                    Audio590255.this.playlist.repeatMode = repeatMode;
                    Audio590255.this.playlist.shuffleMode = shuffleMode;
                    // Hands the new playlist to the service while carrying over the index of the
                    // service's current track, so a track that is already playing stays selected.
                    syncServicePlaylist(Audio590255.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager, which also
                    // publishes it in the shared slot again.
                    savePlaylist();
                    // Only when the service was free or already on this playlist does it receive
                    // the new instance and a start position of 0; a service playing something else
                    // is left untouched.
                    if (isPlayingThisPlaylist) {
                        Audio590255.this.audioService.setPlaylist(Audio590255.this.playlist);
                        Audio590255.this.audioService.startPosition = 0;
                    }
                    refreshPlaybackUi();
                    // A track that is still paused gets its blinking time display back, as it does
                    // in onServiceConnected.
                    if (Audio590255.this.audioService != null && isPlayingThisPlaylist() && Audio590255.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused && Audio590255.this.blinker != null) {
                        Audio590255.this.blinker.start();
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The manager had no saved playlist, so one is built from the resource arrays; the
                // answer arrives later as PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same test as in the loaded branch: no service, or a service on another playlist,
                // means the service is not updated.
                if (Audio590255.this.audioService == null || Audio590255.this.audioService.getPlaylist() != null && !Audio590255.this.audioService.getPlaylist().isSamePlaylist(Audio590255.this.playlist)) {
                    isPlayingThisPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Audio590255_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    Audio590255.this.playlist = expanded;
                    Audio590255.this.playlist.repeatMode = repeatMode;
                    Audio590255.this.playlist.shuffleMode = shuffleMode;
                    // expandPlaylist already sets SAVE_AFTER_EXPANDING on its intent, so unlike
                    // the loaded branch this one does not call savePlaylist.
                    syncServicePlaylist(Audio590255.this.playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (isPlayingThisPlaylist) {
                        Audio590255.this.audioService.setPlaylist(Audio590255.this.playlist);
                        Audio590255.this.audioService.startPosition = 0;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist always ends on this reply.
                stopRefreshing();
            } else if ("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name. A missing extra is ignored, but an
                // unknown name makes valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // Load and save errors return with no change on screen; only an expansion
                    // error stops the spinner.
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Copies the audio service's broadcasts onto the player controls, the title and the list rows.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are dropped while the service plays another playlist, so playback started
            // from another screen does not change these controls.
            if (!Audio590255.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must carry a PlaybackState name. A missing one makes valueOf
                // throw NullPointerException and an unknown one throws IllegalArgumentException.
                String stateName = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.STATE");
                intent.getIntExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // refreshPlaybackUi reloads the duration and position and, because the service
                    // is playing, starts the seek updater that runs once a second.
                    case Playing:
                        Audio590255.this.refreshPlaybackUi();
                        Audio590255.this.updatePlayPauseButtons(true);
                        Audio590255.this.stopTimeBlink();
                        break;
                    // Paused shows the play button and starts blinking the current time until
                    // playback resumes or stops.
                    case Paused:
                        Audio590255.this.updatePlayPauseButtons(false);
                        if (Audio590255.this.blinker != null) {
                            Audio590255.this.blinker.start();
                        }
                        break;
                    // A new track is being prepared: the title comes from the service, and the
                    // seek bar and time are reset to zero before any position arrives.
                    case Preparing:
                        AudioService svc = Audio590255.this.audioService;
                        if (svc != null) {
                            Audio590255.this.setTrackTitle(svc.getNowPlayingText());
                        }
                        Audio590255.this.updatePlayPauseButtons(true);
                        Audio590255.this.stopTimeBlink();
                        if (Audio590255.this.seekBar != null) {
                            Audio590255.this.seekBar.setProgress(0);
                        }
                        Audio590255.this.setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so a Stopped broadcast that arrives before
                        // the next refresh looks the view up again.
                        if (Audio590255.this.seekBar == null) {
                            Audio590255.this.seekBar = (SeekBar) Audio590255.this.findViewById(R.id.seekbar);
                        }
                        if (Audio590255.this.seekBar != null) {
                            Audio590255.this.seekBar.setProgress(0);
                        }
                        Audio590255.this.setCurrentTimeText("0:00");
                        Audio590255.this.updatePlayPauseButtons(false);
                        Audio590255.this.stopTimeBlink();
                        // The title is blanked only when it currently shows something other than
                        // the no-track text. A null statusText leaves the title as it is.
                        if (!(Audio590255.this.statusText == null || Audio590255.this.statusText.equals(Audio590255.this.getString(R.string.no_track)))) {
                            Audio590255.this.setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so they can show the current track's new
                // state. recyclerView is set in onCreate, before onStart registers this receiver.
                RecyclerView.Adapter adapter = Audio590255.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio590255.this.seekBar != null) {
                    // The position defaults to 0 when the extra is missing, and the same value
                    // feeds both the seek bar and the time text.
                    int position = intent.getIntExtra("com.mivorio.dev850235.app981650.extra.SEEK_POSITION", 0);
                    Audio590255.this.seekBar.setProgress(position);
                    Audio590255.this.setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no-track string. A real text is blanked
                // instead when the service is stopped and the title is not already the no-track
                // string, following the same rule as the Stopped branch.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = Audio590255.this.getString(R.string.no_track);
                } else if (Audio590255.this.audioService != null && Audio590255.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio590255.this.statusText != null && !Audio590255.this.statusText.equals(Audio590255.this.getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                Audio590255.this.setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE");
                if (message != null) {
                    Audio590255.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Runs off the UI thread after the cache service connects. It walks the playlist, corrects
     * each tracked item's cached flag and state against the file on disk and the service's current
     * track, and returns a Boolean telling onPostExecute whether the list must be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Back reference that cacheConnection sets before execute(); doInBackground reads the
         * activity's playlist and services through it from the worker thread.
         */
        Audio590255 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objArr) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // With no playlist or no cache service there is nothing to reconcile, so false is
            // returned and no redraw follows.
            if (currentPlaylist == null || activity.cacheService == null) {
                return new Boolean(changed);
            }
            boolean cacheEnabled = CachePolicy.isCacheEnabled();
            boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
            if (activity.audioService != null) {
                // The current item is taken from the service only when it plays this playlist;
                // otherwise AudioItem.empty() is compared against each track.
                boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                int count = activity.playlist.size();
                // The loop checks isCancelled on each pass, so the cancel in onStop ends the walk
                // between tracks.
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem track = activity.playlist.getItem(i);
                    if (track != null) {
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A track flagged as cached loses the flag when caching is turned off
                            // or its file is gone, for example after the file was deleted outside
                            // the app.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // When automatic download is on, a queued track is queued again only
                            // if it can be downloaded and is not a live stream.
                            if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (track.isDownloadable() && !track.trackType.isLiveStream()) {
                                    activity.cacheService.queueDownload(track.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playingThisPlaylist || !isCurrent)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The service's current track gets STREAMING or PLAYING from isStreaming
                        // while it plays, or PAUSED while paused. This runs even for URIs the
                        // cache does not track yet.
                        if (playingThisPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                activity.cacheService.setItemStatus(uri, activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                int count = activity.playlist.size();
                for (int i = 0; i < count && !isCancelled(); i++) {
                    AudioItem audioItem = activity.playlist.getItem(i);
                    if (audioItem != null) {
                        String uri = audioItem.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // A cached flag backed by an existing file is correct, so
                                    // continue skips the changed=true below.
                                    continue;
                                }
                                activity.cacheService.setItemFlag(uri, false);
                            } else {
                                // Only DOWNLOADED items need fixing here; every other state is
                                // skipped.
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            // The result is the Boolean returned by doInBackground. A cancelled task or an
            // unchanged list leaves the adapter alone.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share text for one track. Example: title "Song", album "A", no artist and year
     * "1999" give "Song (A, 1999)", and a web URI is appended after a space. A track without a
     * title uses its URI alone, and a null item gives an empty argument. The text is always
     * wrapped in the listening_to format string.
     */
    private String buildTrackText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist and year is
                // present; the parts are joined with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasArtist) {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    title = details + ")";
                }
                if (item.hasWebUri()) {
                    text = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    text = title;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * -1 until onCreate reads the default display's rotation.
     */
    private int displayRotation = -1;

    /**
     * requestCode does two jobs: it is the permission request code and it selects the sound type
     * (1 ringtone, 2 notification, 3 alarm). It is stored with the index before any dialog,
     * because the grant arrives later in onRequestPermissionsResult.
     */
    private void requestStorageAndSet(int requestCode, int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        // A result other than PERMISSION_GRANTED means the permission is missing. The
        // rationale dialog's positive button asks for it. Any other button or a cancel drops
        // the pending request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRingtoneType equals the requestCode stored above, so the
                                // later result is sent to the matching case.
                                ActivityCompat.requestPermissions(Audio590255.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRingtoneType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                    }
                });
                return;
            }
            // No rationale is needed, so the system prompt is shown at once;
            // onRequestPermissionsResult then reads pendingItemIndex.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // The permission is already held, so the sound is set immediately and the pending state is
        // cleared afterwards.
        switch (requestCode) {
            case WRITE_STORAGE_RINGTONE:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case WRITE_STORAGE_NOTIFICATION:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case WRITE_STORAGE_ALARM:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to read the saved playlist file, passing the age limit
     * through unchanged. The reply comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent loadIntent = new Intent("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.action.LOAD", null, this, Audio590255_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590255_playlist.json");
        loadIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);
    }

    /**
     * The track whose info is being fetched. It is saved in onSaveInstanceState, so a recreated
     * activity resumes the lookup in onCreate and onPrepareDialog.
     */
    AudioItem pendingItem;
    /**
     * The running metadata lookup. Cancelling the progress dialog or destroying the activity
     * cancels it.
     */
    LoadTask metadataTask;
    /**
     * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and applied
     * again in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog's sections. onPrepareDialog hides any section whose text is null
     * or empty, and each of these fields is saved across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Clears the pending lookup state and then posts the dialog switch to the handler, which
     * belongs to the thread that built the activity. The progress dialog is removed before the info
     * dialog is shown.
     */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            final AudioItem audioItem = item;
            final DownloadResult downloadResult = result;
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    String shoutcastInfo = "";
                    // No download result shows only the item's title. Otherwise the stream title
                    // goes below it after a blank line, followed by the server status and listener
                    // counts. An online figure other than 0 means online.
                    if (downloadResult == null || downloadResult == DownloadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        if (downloadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + downloadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        shoutcastInfo = getString(downloadResult.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, Integer.valueOf(downloadResult.currentListeners), Integer.valueOf(downloadResult.uniqueListeners)) + newline + getString(R.string.metadata_peak_listeners, Integer.valueOf(downloadResult.peakListeners)) + newline + getString(R.string.metadata_max_listeners, Integer.valueOf(downloadResult.maxListeners)) + newline + getString(R.string.metadata_bitrate, Integer.valueOf(downloadResult.bitrate));
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked on this path, so the dialog shows only
                    // the title, the server info and the description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Each new result opens at the top; only a recreated dialog restores an
                    // earlier offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog calls onPrepareDialog, which copies these fields into the
                    // dialog's views.
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(audioItem.uri);
                }
            });
        }
    }

    /** The pending lookup is over: its task and its pending item are dropped. */
    void resetTrackInfo() {
        metadataTask = null;
        pendingItem = null;
    }

    /** A new lookup's info opens at the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /** Drops an info dialog left from an earlier lookup, so showDialog builds a fresh one. */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /** Updates the shuffle indicator icon to match the given shuffle mode. */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // SEQUENTIAL, and any unexpected mode, uses the plain shuffle icon in accentColor, the
        // inactive colour from applyToolbarColors. SHUFFLE keeps the current drawable and switches
        // to iconColor, so the icon looks active.
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Apply a shuffle mode to the current context.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        // The local playlist takes the mode and is reshuffled at once when the mode is SHUFFLE;
        // SEQUENTIAL only sets the field.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's playlist is shuffled only when it does not already share the local
            // playlist's order, so a shared instance that was shuffled above is not shuffled a
            // second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored as the enum name under the key "PLAYLIST_MODE"; getShuffleMode reads it
                // back with valueOf.
                editor.putString(SHUFFLE_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /** Updates the repeat indicator icon to match the given repeat mode. */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // OFF uses the repeat icon in the inactive accentColor, ONE_TRACK uses the repeat-one
        // icon, and ALL_TRACKS uses the repeat icon, both of the last two in the active iconColor.
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
        }
    }

    /** Sets the repeat mode for the current AudioService and Playlist, and notifies the user with a toast. */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service gets the mode through its setter and the local playlist by a direct field
        // write; the mode is then saved under "REPEAT_MODE" for getRepeatMode.
        AudioService svc = audioService;
        if (svc != null) {
            svc.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences sp = getPrefs();
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers Back or a touch outside the dialog.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onOKListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(messageText).setPositiveButton(android.R.string.ok, onOKListener).setNegativeButton(android.R.string.cancel, onOKListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Whether the track list needs the playlist manager. It is computed in onCreate from the track
     * types and files, kept across recreation, and decides whether the playlist is loaded, saved
     * in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;

    /** Shows the pause button while this playlist is playing and the play button otherwise. */
    private void updatePlayPauseButtons(boolean useCurrentPlaybackState) {
        // Even when a caller passes true, the play button stays visible unless the service is
        // playing this playlist; exactly one of play and pause is shown.
        final boolean effectivePlaying = useCurrentPlaybackState && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(effectivePlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(effectivePlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configRetained;

    /** Indicates whether the given URL differs from the last URL that returned bad HTML. */
    private boolean isNewUri(String url) {
        // A null URL is never new, so this returns false for it.
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * Volatile, so a write from any thread is seen by the UI thread. A live stream whose URI
     * equals it skips the server lookup in onPrepareDialog, and the value is kept across
     * recreation.
     */
    volatile String lastBadUri;

    /**
     * Used when the app may not change system settings. After the user confirms, the system
     * settings screen opens, and onActivityResult with CHANGE_WRITE_SETTINGS continues with
     * requestStorageAndSet using the stored pending values.
     */
    private void requestWriteSettingsAndSet(final int requestCode, final int itemIndex) {
        pendingRingtoneType = requestCode;
        pendingItemIndex = itemIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package: URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev850235.app981650"));
                        Audio590255.this.startActivityForResult(intent, CHANGE_WRITE_SETTINGS);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRingtoneType = -1;
                        pendingItemIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 until onCreate fills it from AppTitleHelper; the share fallbacks use it for the app's
     * name.
     */
    int appLabelRes = -1;

    /**
     * Each flag controls both whether a context menu item is added and whether its group is
     * handled in onContextItemSelected. shareActionEnabled controls the share item in the toolbar.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;


    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Preference keys in the file from getPrefs. Changing these strings leaves previously saved
     * modes unread, so the defaults SEQUENTIAL and OFF would apply.
     */
    private static final String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";


    /** Toast is reused */
    private Toast toast = null;

    /** Shows a toast with the given text, reusing a single Toast instance. */
    private void showToast(String message) {
        // Null or empty messages show nothing. Reusing one Toast replaces the text of a toast
        // already on screen instead of stacking a second one.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means nothing is pending. The two request methods set both fields, and every path that
     * ends a request resets them.
     */
    private int pendingItemIndex = -1;
    private int pendingRingtoneType = -1;
    /**
     * Track to play once, read from the start intent's "AutoPlayTrack" extra. It is used either in
     * onServiceConnected or in refreshList, whichever finds the playlist and service ready, and
     * then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 starts once the service and playlist are both ready; onCreate sets it to
     * false.
     */
    private boolean playOnLoad;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;
    private int toolbarColor;
    /**
     * Both colours are replaced by applyToolbarColors, which onCreate calls.
     */
    private int iconColor = -536870913;
    private int accentColor = -536870913;

    /**
     * itemColor -1 means no colour was given, so the text colour is derived from the toolbar
     * theme's colour; if the theme has no such attribute, iconColor keeps its earlier value.
     * accentColor is the inactive variant used for the shuffle and repeat indicators, and every
     * other control gets iconColor.
     */
    private void applyToolbarColors(int itemColor) {
        if (itemColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                itemColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, themeId));
                iconColor = itemColor;
            }
        } else {
            iconColor = itemColor;
        }
        accentColor = iconColor;
        int accentThemeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (accentThemeId != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, accentThemeId), iconColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(iconColor);
        }
    }

    /**
     * Checks run in this order: external storage mounted, a playlist, a valid index, not a live
     * stream, and telephony for a ringtone. Only then is SetRingtoneService started with the item,
     * the audio folder and the type; each failed check shows its own long toast.
     */
    private void setItemAsSound(int itemIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_ITEM", item);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        setRingtoneIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(setRingtoneIntent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    private Playlist playlist;

    /**
     * The view is looked up lazily and cached; a missing view makes the call a no-op.
     */
    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Set in onServiceConnected and set to null only in onDestroy, so after a disconnect it can
     * still point at the last service.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once connected. serviceBinding is true from the moment a bind is
     * requested; it blocks a second bind in onStart and tells onStop whether to unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused && blinker != null) {
                blinker.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this playlist. When both are
                // the same playlist, this activity adopts the service's instance so the list shows
                // the service's current index and shares its state.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    PlaylistAdapter plstAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (plstAdapter != null) {
                        plstAdapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track from the start intent takes priority over playOnLoad's track 0, and both
                // flags are cleared so the auto-start happens once.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playOnLoad = false;
                } else if (playOnLoad) {
                    playTrack(0);
                    playOnLoad = false;
                }
            }
            // The icons follow the saved preferences, not whatever mode the service's playlist
            // holds.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /** The status text for the current track - used to set track title when necessary */
    private String statusText;

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * The cache service switches to the first file, then loads the playlist's own file if it
     * exists, before the sync task reads any item.
     */
    private static final String SCAN_CACHE_NAME = "audio_cache.dat";
    private static final String SCAN_CACHE_NAME_PLAYLIST = "Audio590255_cache.dat";
    private AudioCacheApi scanTask;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.switchFile(SCAN_CACHE_NAME);
            cacheService.loadIfNotMissing(SCAN_CACHE_NAME_PLAYLIST);
            // A new sync task starts on every connection, and onStop cancels the current one.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio590255.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Disconnect drops the bound flag and the scan task but keeps cacheService.
            scanTask = null;
        }
    };

    private TextView currentTimeView;
    private TextView totalTimeView;
    private boolean timeBlinkOn = false;

    /**
     * Produces "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts. Only ringtone, notification and
     * alarm are accepted; any other value throws IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {
        int typeNameId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(typeNameId);
    }

    /** Blinks the current time while the current track is paused. */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (timeBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Keys in the activity's own getPreferences file, separate from the shared file used for the
     * modes.
     */
    private static final String KEY_STATE = "playerState";

    private static final String KEY_LIST_INDEX = "listIndex";

    private TextView titleView;

    /**
     * statusText is updated even when the view is missing, because other methods compare against
     * it to decide whether to replace the title.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /** Sets up the Playlist Manager service to expand the playlist */
    private void expandPlaylist() {
        Intent mgrIntent = new Intent("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio590255_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio590255/playlist_981650_850235_590255";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio590255_PlaylistManager.setCurrentPlaylist(expander.build());
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID", R.array.Audio590255_track_files);
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio590255_track_titles);
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio590255_track_descriptions);
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio590255_track_types);
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590255_playlist.json");
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshing();
    }

    /** The content view of the track info dialog. */
    private View trackInfoView;

    /** Causes the list to update or create its adapter with the current playlist. */
    private void refreshList() {
        // The adapter is created on the first call and only given the new playlist afterwards. The
        // scroll position saved by savePlaybackState is restored.
        Playlist plist = playlist;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, plist, R.layout.audio_list_row_audio590255));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(plist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a service or a playlist, autoPlayTrack and playOnLoad stay set, so
        // onServiceConnected can act on them later.
        if (!(plist == null || audioService == null)) {
            boolean playlistMatchesService;
            if (autoPlayTrack >= 0) {
                playlistMatchesService = plist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||: playback starts when the service is stopped, or when
                // it is paused on some other playlist. A service paused on this playlist is not
                // restarted, but the flags are still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playOnLoad) {
                playlistMatchesService = plist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playlistMatchesService) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playOnLoad = false;
        }
    }

    private SharedPreferences getPrefs() {
        // Shared preferences file for the shuffle and repeat modes.
        return getSharedPreferences("com.mivorio.dev850235.app981650.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // With the default OFF the stored value is never null, so the fallbacks below apply
            // only when getPrefs returns null. A stored name that is not a RepeatMode makes
            // valueOf throw.
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            AudioService svc = audioService;
            if (svc != null) {
                return svc.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            AudioService svc = audioService;
            if (svc != null) {
                return svc.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /** Indicates that the track info dialog is being shown. */
    boolean showingTrackInfo;

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when no row is fully visible, so
            // refreshList can scroll back to it. The playback state and current index are added
            // when there is a playlist.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listIndex);
                    if (playlist != null) {
                        editor.putString(KEY_STATE, playlist.playbackState.name());
                        editor.putInt(KEY_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /** Whether the service is currently using this activity's playlist. */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startRefreshing() {
        // When the menu item does not exist yet, refreshing stays true, so onCreateOptionsMenu
        // starts the spinner once the menu is built. When the item exists, the spinner starts now
        // and the flag is false.
        boolean didntStartProgress = true;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            didntStartProgress = false;
        }
        refreshing = didntStartProgress;
    }

    private void stopRefreshing() {
        if (refreshItem != null) {
            // Clears the flag even without a menu item, so a spinner that is still pending is not
            // started later.
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshing = false;
    }

    private SeekBar seekBar;

    /** Updates the views related to a playing or paused track. */
    private void refreshPlaybackUi() {
        // The seek bar is looked up fresh on every call, because onStop sets the field to null.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            AudioService service = audioService;
            // With no service, or with one playing another playlist, all controls reset to zero
            // and the no-track title, and rows are redrawn so none shows as current.
            if (service == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter checkAdapter = recyclerView.getAdapter();
                if (checkAdapter != null) {
                    checkAdapter.notifyDataSetChanged();
                }
                return;
            }
            seekBar.setEnabled(true);
            if (service.hasCurrentTrack()) {
                seekBar.setMax(service.getDuration());
                // The title is replaced only when it is unset or still shows the no-track text, so
                // a title set by a broadcast is kept.
                if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(service.getNowPlayingText());
                }
                int seekPosition = service.getCurrentPosition();
                String currentTimeText;
                // -1 means the service has no position yet, so the bar and the text fall back to 0
                // and "0:00".
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    currentTimeText = TimeFormat.format(seekPosition);
                } else {
                    seekBar.setProgress(0);
                    currentTimeText = "0:00";
                }
                setCurrentTimeText(currentTimeText);
                int duration = service.getDuration();
                setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");
                if (service.isPlaying()) {
                    // seekUpdater posts itself again every second for as long as the service keeps
                    // playing.
                    seekBar.postDelayed(seekUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags by the user seek. The service seeks only while it plays this
                    // playlist, but the time text follows the drag in either case.
                    if (fromUser && audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(service.isPlaying());
        }
    }

    private void savePlaylist() {
        // Publishes this playlist in the manager's shared slot first; the service started next
        // saves it to the same JSON file that loadPlaylist reads.
        Intent mgrIntent = new Intent("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.action.SAVE", null, this, Audio590255_PlaylistManager.class);
        mgrIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", "Audio590255_playlist.json");
        Audio590255_PlaylistManager.setCurrentPlaylist(playlist);
        startService(mgrIntent);
    }

    private void stopTimeBlink() {
        // Visibility is restored, so stopping during an invisible phase does not leave the time
        // hidden.
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A Handler created without arguments uses the looper of the creating thread, which is the
     * main thread for an activity, so posted runnables may touch views.
     */
    private final Handler handler = new Handler();
    private Runnable seekUpdater = new Runnable() {
        @Override
        public final void run() {
            // A position of -1 is passed to the bar as it is, while the text shows "0:00".
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    private static final String KEY_CURRENT_TRACK = "currentTrack";

    private boolean refreshing;

    private MenuItem refreshItem;
    private boolean needRefreshAction;

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as a click on a row with no adapter position, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // The group id encodes the action and the item id carries the track position: 6 info, 1
        // ringtone (only with telephony), 2 notification, 3 alarm, 4 share. Groups 11 to 19
        // handled in onContextItemSelected are not added here.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
            if (track != null) {
                // The fifth argument tells addTrackActions whether this row is the track the
                // service is currently on.
                PlaylistAdapter.addTrackActions(menu, position, track, audioService, isPlayingThisPlaylist() && playlist.isCurrentIndex(position), cacheService);
            }
        }
    }

    /** Starts playback of the given track of this playlist in the audio service. */
    private void playTrack(int position) {
        if (playlist != null) {
            // The local selection moves first, so it changes even when no service is available to
            // play.
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback needs both an adapter row at that position and a service. The service gets this
        // playlist, starts from 0 and does not resume.
        if ((adapter != null ? adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached view makes the next setTrackTitle look it up again.
            titleView = null;
            // When the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 there is no runtime check for writing settings, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing telephony manager counts as telephony present. Only an explicit PHONE_TYPE_NONE
     * returns false.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Hands the given playlist to the audio service, keeping the service's current track selected. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Example: the service is on "B" at index 2 of the old playlist, and the new playlist has
        // the same identity with "B" at index 5, so the new playlist gets index 5. A service on an
        // unrelated playlist is left as it is, and a service with no playlist simply receives the
        // new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // Compared with the field rather than the argument; in the receivers the field has
                // already been set to newPlaylist.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int audioIdx = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at it is the service's
                    // current item. Otherwise the item is looked up by identity first and then by
                    // URI; a lookup that fails leaves the new playlist's index unchanged.
                    if (audioIdx == -1 || !AudioItem.areSame(servicePlaylist.getItem(audioIdx), audioService.getCurrentItem())) {
                        AudioItem svcItem = audioService.getCurrentItem();
                        if (svcItem != null) {
                            audioIdx = newPlaylist.indexOf(svcItem);
                            if (audioIdx == -1) {
                                audioIdx = newPlaylist.indexOfUri(svcItem.uri);
                            }
                        } else {
                            audioIdx = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(audioIdx)) {
                        newPlaylist.setCurrentIndex(audioIdx);
                    }
                }
                // The new playlist takes the service's playback state, so the rows show the right
                // play or pause state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean cachedFileExists(String fileName) {
        // False when there is no cache service or the name is null or empty, so those cases never
        // count as a file present on disk.
        return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track position from onCreateTrackContextMenu; -1 goes to the
        // superclass. Groups 1 to 3 first ask for write-settings access when it is missing, then
        // for storage access, before the sound is set.
        int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent;
        switch (item.getGroupId()) {
            case 1:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(WRITE_STORAGE_RINGTONE, itemId);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_RINGTONE, itemId);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(WRITE_STORAGE_NOTIFICATION, itemId);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_NOTIFICATION, itemId);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        requestStorageAndSet(WRITE_STORAGE_ALARM, itemId);
                    } else {
                        requestWriteSettingsAndSet(WRITE_STORAGE_ALARM, itemId);
                    }
                    return true;
                }
                break;
            case 4:
                if (shareMenuEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemId);
                        if (track != null) {
                            String message = buildTrackText(track);
                            // buildTrackText wraps its text in the listening_to string; this
                            // branch uses the app name when that result is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, AppTitleHelper.getAppName(this, this.appLabelRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
                break;
            case 6:
                if (playlist != null) {
                    AudioItem track = playlist.getItem(itemId);
                    if (track != null) {
                        track.trackType.isLiveStream();
                        // Showing the progress dialog triggers onPrepareDialog, which starts the
                        // lookup for pendingItem.
                        pendingItem = track;
                        showDialog(GET_TRACK_INFO_DIALOG);
                    }
                }
                break;
            default:
                switch (item.getGroupId()) {
                    case 11: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                // Separate request codes keep each PendingIntent distinct, because
                                // getService with an equal intent and the same code would return
                                // the existing one.
                                int requestCode = IdGenerator.next();
                                Playlist currentPlaylist = playlist;
                                String title = track.title;
                                Intent playIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", itemId);
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_ID", currentPlaylist.id);
                                }
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_MANAGER_PREFIX", Audio590255_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio590255_PlaylistManager.createLoadIntent(this, "Audio590255_playlist.json");
                                // The playlist manager's load intent travels inside the play
                                // intent as a PendingIntent with its own request code.
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (pendingIntent != null) {
                                    // A bound cache service is called directly; otherwise a
                                    // DOWNLOAD intent carrying AUTOPLAY and the pending play
                                    // intent starts the service.
                                    if (cacheService != null) {
                                        cacheService.startDownload(track.uri, false, true, pendingIntent);
                                    } else {
                                        Intent downloadIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", true);
                                        downloadIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(downloadIntent);
                                    }
                                    getAnalyticsEventName();
                                    getActivityTitleForAnalytics();
                                    return true;
                                }
                                // getService returned null, so no play intent can follow the
                                // download.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                        // Groups 11 to 19 return true even when the track is missing or not
                        // eligible, so the superclass never sees them.
                        return true;
                    }
                    case 12: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null && track.isDownloadable() && !track.trackType.isLiveStream()) {
                                if (cacheService != null) {
                                    cacheService.queueDownload(track.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", track.uri);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 13: {
                        if (playlist != null && cacheService != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                cacheService.cancelDownload(track.uri);
                                return true;
                            }
                        }
                        return true;
                    }
                    case 14:
                    case 15:
                        playTrack(itemId);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    case 16:
                        // Pause and stop apply only when this row is the current track of the
                        // playlist the service is playing.
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                        return true;
                    case 17:
                        if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                        return true;
                    case 18: {
                        if (audioService != null && playlist != null) {
                            boolean changed = false;
                            // On the service's current track, the track seeks back to 0 and its
                            // stored cache progress is reset. On any other track only the stored
                            // progress is reset, which requires the cache service.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                audioService.seekTo(0);
                                if (cacheService != null) {
                                    cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        return true;
                    }
                    case 19: {
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(itemId);
                            if (track != null) {
                                if (cacheService != null) {
                                    cacheService.deleteItem(track.uri);
                                    return true;
                                }
                                intent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", track.uri);
                                startService(intent);
                                return true;
                            }
                        }
                        return true;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
        }
        return true;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.indicator_shuffle:
                    // Shuffle toggles between its two modes, and repeat cycles OFF to ONE_TRACK to
                    // ALL_TRACKS and back to OFF, each with a toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                    switch (currentRepeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                case R.id.play:
                    if (audioService != null) {
                        // Play hands this playlist to the service and starts its current index, or
                        // 0 without a playlist.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                        startService(intent);
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    // While the service plays this playlist, previous and next go through the
                    // service. Otherwise only the local selection moves and the rows are redrawn.
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        return;
                    }
                default:
                    return;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the system write-settings screen. If access is now granted and a request is
        // pending, the storage step follows; otherwise the pending request is dropped.
        if (requestCode == CHANGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                int rType = pendingRingtoneType;
                int itemIndex = pendingItemIndex;
                if (!(rType == -1 || itemIndex == -1)) {
                    requestStorageAndSet(rType, itemIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Keys for the instance state saved in onSaveInstanceState and read in onCreate.
     */
    protected static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    protected static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    protected static final String KEY_TRACK_TO_SHOW = "GettingTrackInfo";
    protected static final String KEY_TRACK_TITLE = "TrackInfoTitle";
    protected static final String KEY_TRACK_ALBUM = "TrackInfoAlbum";
    protected static final String KEY_TRACK_ARTIST = "TrackInfoArtist";
    protected static final String KEY_TRACK_YEAR = "TrackInfoYear";
    protected static final String KEY_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    protected static final String KEY_TRACK_DESCRIPTION = "TrackInfoDescription";
    protected static final String KEY_TRACK_SCROLL_Y = "TrackInfoScrollY";
    protected static final String KEY_REFRESHING = "StartProgressWhenActionReady";
    protected static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    protected static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    protected static final String KEY_NOW_PLAYING = "StatusText";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio590255_activity_title);
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id instead of giving it the stub's, and
            // onToolbarSwatchReady finds the controls by that id.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets the RecyclerView skip re-measuring itself when only its items change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (this.appLabelRes == -1) {
            this.appLabelRes = AppTitleHelper.getAppNameResId(this);
        }
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadUri = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_TRACK_TO_SHOW);
            // A saved pendingItem means a lookup was running, so track info is being restored even
            // if the dialog was not yet shown.
            if (this.pendingItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = savedInstanceState.getString(KEY_TRACK_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(KEY_TRACK_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(KEY_TRACK_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(KEY_TRACK_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(KEY_NOW_PLAYING);
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.refreshing = savedInstanceState.getBoolean(KEY_REFRESHING);
            this.needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            this.playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent startIntent = getIntent();
        if (startIntent != null) {
            // The intent's auto-play track is applied once the service and the playlist are ready.
            this.autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }
        this.playOnLoad = false;
        // When the manager is already loading or expanding, no new request is started; its
        // broadcast will deliver the playlist. The expandable flag is computed here only on a
        // fresh start, and a running expansion shows the spinner.
        if (Audio590255_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590255_track_types, R.array.Audio590255_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio590255_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio590255_track_types, R.array.Audio590255_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // A day's max age. When track info is being restored, 0 is passed instead.
                loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A list that cannot be expanded is built straight from the four resource arrays,
                // without the manager or any broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio590255/playlist_981650_850235_590255";
                Playlist.PlaylistExpander filled = expander.addTracks(this, R.array.Audio590255_track_files, R.array.Audio590255_track_titles, R.array.Audio590255_track_descriptions, R.array.Audio590255_track_types);
                filled.source = Playlist.PlaylistSource.AUTOMATIC;
                filled.shuffleMode = getShuffleMode();
                filled.repeatMode = getRepeatMode();
                filled.id = getClass().getName();
                this.playlist = filled.build();
                refreshList();
            }
        }
        // The volume keys control playback volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Assumes the window service is present; only a null display is guarded.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 takes the colours from the toolbar theme until onToolbarSwatchReady supplies real
        // ones.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textSwatchColor) {
        // A swatch of -1 leaves the controls' background as it is; the text swatch goes to
        // applyToolbarColors either way, where -1 again means the theme.
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(textSwatchColor);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG:
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset. Both OK and cancel clear showingTrackInfo, so the dialog
                // is not restored after recreation.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is always shown as a toolbar action when enabled, and removed from the menu
        // otherwise.
        if (this.shareActionEnabled) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item exists only for expandable lists; a refresh requested before the menu
        // existed starts now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.refreshing) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onDestroy() {
        // The lookup is cancelled so its callback cannot reach this activity after destruction.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.RepeatMode newRepeatMode;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshList can
                // scroll back to it.
                savePlaybackState();
                expandPlaylist();
                handled = true;
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.share:
                StringBuilder message = new StringBuilder();
                // The message prefers the service's now-playing text plus its web URI, then the
                // local current track through buildTrackText, and finally the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (!(nowPlaying == null || nowPlaying.length() <= 0 || nowPlaying.equals(getString(R.string.no_track)))) {
                        message.append(getString(R.string.listening_to, nowPlaying));
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (!(currentItem == null || !currentItem.hasWebUri())) {
                        if (message.length() > 0) {
                            message.append(" ");
                        }
                        message.append(currentItem.uri);
                    }
                } else {
                    int position;
                    if (playlist != null) {
                        position = playlist.getCurrentIndex();
                    } else {
                        position = -1;
                    }
                    if (position != -1) {
                        message.append(buildTrackText(playlist.getCurrentItem()));
                    }
                }
                if (message.length() == 0) {
                    message.append(getString(R.string.listening_to, AppTitleHelper.getAppName(this, this.appLabelRes)));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", message.toString());
                startActivity(shareIntent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super.onOptionsItemSelected still runs
                // for them and decides the return value.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    newRepeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(newRepeatMode, null);
                    handled = true;
                    break;
                }
                break;
            case R.id.stop:
                AudioService audioServiceCopy = audioService;
                if (audioServiceCopy != null) {
                    startService(new Intent(audioServiceCopy.getStopAction(), null, this, audioServiceCopy.getClass()));
                }
                handled = true;
                break;
            default:
                break;
        }
        if (handled) {
            return true;
        }
        if (!super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll position and playback state every time the activity leaves the
        // foreground.
        savePlaybackState();
        this.configRetained = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Fills the five sections from the trackInfo fields; each heading, divider and text is
            // hidden when its value is null or empty, and an empty title shows the no-title text.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    String title = this.trackInfoTitle;
                    if (title == null || title.length() <= 0) {
                        title = getString(R.string.track_has_no_title);
                    }
                    tv.setText(title);
                }
                View heading = this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        ScrollView v = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (v != null) {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // description; scrolling before layout would have no effect.
                            v.post(new Runnable() {
                                @Override
                                public void run() {
                                    v.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                return;
            }
            return;
        }
        if (id == GET_TRACK_INFO_DIALOG) {
            // Live streams fetch server info unless their URI matches lastBadUri, in which case
            // an empty result is shown at once. Other tracks read tag metadata from the asset or
            // the file.
            AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.trackType.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        this.pendingItem = item;
                        Audio590255DownloadCallback listener = new Audio590255DownloadCallback(this, item);
                        Downloader task = new Downloader(listener);
                        this.metadataTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                // Non-stream tracks read tag metadata, from an asset descriptor for assets and
                // from the URI for files.
                this.pendingItem = item;
                TrackInfoListener listener = new Audio590255TrackInfoCallback(this, item);
                if (item.isAsset()) {
                    AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                    this.metadataTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = this.playlist != null ? this.playlist.audioFolder : null;
                        // Asset URIs are relative to the playlist's audio folder when it has one.
                        if (!(folder == null || "".equals(folder))) {
                            fileName = folder + "/" + fileName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.metadataTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio590255ShowInfoRunnable(this, item));
                        }
                        return;
                    }
                }
                FileMetadataTask fileTask = new FileMetadataTask(listener);
                this.metadataTask = fileTask;
                fileTask.execute(new String[]{item.uri});
                return;
            }
            // Opening the progress dialog without a pending item posts a toast instead of starting
            // a lookup.
            if (this.handler != null) {
                this.handler.post(new Audio590255ToastRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat menu items that match the saved modes each time the menu
        // opens.
        MenuItem mi = menu.findItem(R.id.shuffle_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                int selectedItem;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    selectedItem = R.id.shuffle_mode_off;
                } else {
                    selectedItem = R.id.shuffle_mode_on;
                }
                mi = sub.findItem(selectedItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        mi = menu.findItem(R.id.repeat_mode);
        if (mi != null) {
            SubMenu sub = mi.getSubMenu();
            if (sub != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedItem = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        selectedItem = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedItem = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                mi = sub.findItem(selectedItem);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A granted result sets the sound for the pending index. A denial, or an empty result from
        // a cancelled prompt, does nothing, and the pending state is cleared in every case.
        switch (requestCode) {
            case WRITE_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case WRITE_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case WRITE_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists are reloaded: an EXPANDED status expands again and a SAVED status
        // loads with a day's age limit; any other status does nothing.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Audio590255_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause clears the mark.
        this.configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable(KEY_TRACK_TO_SHOW, this.pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, this.lastBadUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_SCROLL_Y, this.trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_TITLE, this.trackInfoTitle);
        outState.putString(KEY_TRACK_ALBUM, this.trackInfoAlbum);
        outState.putString(KEY_TRACK_ARTIST, this.trackInfoArtist);
        outState.putString(KEY_TRACK_YEAR, this.trackInfoYear);
        outState.putString(KEY_TRACK_SHOUTCAST, this.trackInfoShoutcast);
        outState.putString(KEY_TRACK_DESCRIPTION, this.trackInfoDescription);
        outState.putBoolean(KEY_REFRESHING, this.refreshing);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, this.needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, this.playlistExpandable);
        outState.putString(KEY_NOW_PLAYING, this.statusText);
    }

    /**
     * Local broadcasts reach only receivers inside this process.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onStart() {
        super.onStart();
        this.streamType = PodcastPreferences.getPlayerType(this);
        // serviceBinding stops a second bind while the first connection is still pending.
        // BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev850235.app981650.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheBound) {
            // bindService returns whether the bind was requested, and that result becomes
            // cacheBound so onStop knows whether to unbind.
            this.cacheBound = bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null; onStop unregisters
        // it and sets the field to null again.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev850235.app981650.Audio590255.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // Draws the controls from whatever the service state is now, before any broadcast arrives.
        refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only for expandable lists and only when the manager is not already
        // saving or expanding.
        if (this.playlistExpandable && !Audio590255_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding stays true after the connection is made, so it, not serviceBound, decides
        // whether a bind is outstanding.
        if (this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheBound) {
            unbindService(this.cacheConnection);
            this.cacheBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached views are dropped so the next onStart and refresh look them up again.
        this.titleView = null;
        this.seekBar = null;
        stopRefreshing();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio590255_activity_title);
    }

    @Override
    protected boolean isParentReachable() {
        // Uses the shared static checker with the "material" key to decide whether the parent
        // screen can be reached.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();

    /**
     * Permission request codes that also select the sound type in requestStorageAndSet and
     * onRequestPermissionsResult; CHANGE_WRITE_SETTINGS is the activity request code for the
     * settings screen.
     */
    private static final int WRITE_STORAGE_RINGTONE = 1;
    private static final int WRITE_STORAGE_NOTIFICATION = 2;
    private static final int WRITE_STORAGE_ALARM = 3;
    private static final int CHANGE_WRITE_SETTINGS = 50;

    /** Dialog ids: the track info dialog and the progress dialog shown while it is fetched. */
    static final int TRACK_INFO_DIALOG = 2;
    static final int GET_TRACK_INFO_DIALOG = 3;
}
