/*
 * Shows one screen's audio playlist with transport controls, a seek bar, and a per-track context
 * menu, and drives playback through a bound AudioService and download state through a bound
 * AudioCacheService. onCreate either builds the playlist directly from resource arrays or asks a
 * playlist manager service to load or expand it, and PlaylistManagerReceiver later swaps in the
 * manager's result. onStart binds both services and registers three local broadcast receivers, and
 * onStop undoes all of it. When the audio service connects, the activity's playlist and the
 * service's playlist are reconciled, and any pending auto-play runs. Playback broadcasts then
 * update the buttons, title, time labels and rows, while context-menu groups dispatch to play,
 * download, delete, ringtone, share and track-info flows, the last of which runs through the
 * managed dialogs.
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
 * The activity is its own click listener for the control buttons, and also the adapter's
 * track-click and context-menu listener. Per-screen subclasses change only the protected resource
 * and manager getters below, so the logic here is shared by every screen built on it.
 */
public class Audio539988 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Lowercased with a suffix by getAnalyticsEventName, so "Audio" becomes "audio_event".
     */
    static final String ACTIVITY_TYPE = "Audio";
    private static boolean defaultEnabled = true;
    /**
     * Static, so one checker is shared by every instance and subclass. isParentReachable passes it
     * this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker sharedHelper = new MivorioActivity.ParentChecker();
    /**
     * -1 means not resolved yet. onCreate resolves it once through AppTitleHelper, and the share
     * paths use it for their fallback text when no track text is available.
     */
    int appNameResId = -1;
    /**
     * Holds the last text given to setTrackTitle, even when no title view exists yet. It is saved
     * under KEY_STATUS_TEXT, and comparing it with the no_track string decides whether later
     * broadcasts may overwrite or blank the title.
     */
    private String statusText;
    /**
     * The activity's playlist. onServiceConnected may replace it with the service's own instance
     * when both describe the same list, and the manager's load and expand broadcasts replace it
     * with the manager's playlist.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can stay
     * non-null after onStop has unbound. Many paths test it for null instead of testing
     * serviceBound.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Non-null exactly while registered with broadcastManager: created in onStart and nulled in
     * onStop after unregistering.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onServiceConnected and onStop. onServiceDisconnected clears only this flag, not
     * audioService.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so that onStart does not issue a second bind while one is
     * pending. onStop clears it together with serviceBound.
     */
    private boolean serviceBinding = false;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set from bindService's return value in onStart, so it is already true once the bind request
     * is accepted, before onServiceConnected runs. onStop uses it to decide whether to unbind.
     */
    private boolean cacheServiceBound;
    private AudioCacheApi cacheStatusObserver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Holds the context-menu group (1 to 3) of a ringtone request that is waiting on a permission
     * step, and is -1 when nothing is pending. It survives the round trip to the settings screen
     * and is also used as the runtime permission request code.
     */
    private int permissionRequestCode = -1;
    /**
     * The track index for the pending request in permissionRequestCode. Every decline, cancel or
     * completion resets both fields to -1 together.
     */
    private int permissionRequestTrack = -1;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable, and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item, and null again when the item is
     * removed. startRefreshAnimation falls back to a deferred flag while it is null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the menu existed. onCreateOptionsMenu
     * replays it, and startRefreshAnimation or stopRefreshAnimation clears it once the item is
     * available.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the track arrays need the manager's expansion, as computed by
     * Playlist.isExpandable. It selects the asynchronous load path in onCreate, onRestart and
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * Requests that the first track play once both the service and the playlist are ready. It is
     * cleared by onServiceConnected or refreshPlaylistView when consumed.
     */
    private boolean autoPlayFirstPending;
    /**
     * The track index from the launch intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * takes precedence over autoPlayFirstPending and is reset to -1 once consumed.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so that a new message replaces the visible one instead of stacking.
     */
    private Toast toast = null;
    /**
     * Both colors start as the same translucent white and are recomputed from the toolbar theme or
     * swatch by applyToolbarColors. The transport controls use defaultIconColor, and the shuffle
     * and repeat indicators use activeIconColor.
     */
    private int defaultIconColor = 0xDFFFFFFF;
    private int activeIconColor = 0xDFFFFFFF;
    private int toolbarColor;
    /**
     * Feature switches for the context-menu entries and the share action bar item. The ringtone,
     * notification and alarm switches are checked both when the menu is built and when an item is
     * chosen.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareButtonEnabled = true;
    /**
     * Visibility phase for the blink runnable, flipped on each tick. It is only meaningful while
     * blinkController is running.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread. Dialog removal
     * and showTrackInfo's work are posted through it so that they run on that thread after the
     * current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The cache reconciliation task started on cache-service connect. onStop cancels it, which
     * makes the loop in doInBackground stop early.
     */
    private CacheSyncTask cacheTask;
    /**
     * The next five views are looked up lazily and cached. onStop drops trackTitleView and seekBar
     * so they are found again after restart, and playTrackAt drops trackTitleView to force a title
     * refresh.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * The content view of the track-info dialog, kept so that onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    View trackInfoView;
    /**
     * Set true when the instance is retained for a configuration change, and cleared again in
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * Display rotation recorded in onCreate, or -1 if the display was unavailable.
     */
    private int lastRotation = -1;

    /**
     * The track-info fields below are the dialog's content. showTrackInfo writes them,
     * onPrepareDialog renders them, and they are saved and restored so that a recreated activity
     * can redisplay the same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info lookup is in progress, or null. When it is non-null, onPrepareDialog for
     * GET_TRACK_INFO_DIALOG starts a lookup for it. It is parcelable, so an in-flight request
     * survives recreation and is restarted.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The running metadata task, kept so that CancelListener and onDestroy can cancel it.
     */
    LoadTask trackInfoTask;
    /**
     * isNewUri treats a live stream whose uri equals this value as already looked up, so its
     * dialog opens without a download. Being volatile, a write from any thread is seen by the next
     * read.
     */
    volatile String lastBadUri;
    boolean showingTrackInfo;

    /**
     * The shuffle and repeat keys live in the shared file returned by getPrefs. The player-state
     * and current-track keys are written by savePlaylistState into the activity's own
     * getPreferences file.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for onSaveInstanceState and onCreate. The stored values must be read back under
     * the same keys.
     */
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_7_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * Group ids for context-menu items. The item id carries the track index, so
     * onContextItemSelected recovers both values from one MenuItem. Groups 1 to 3 double as
     * permission request codes, and PLAY and SELECT share the same action.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_TONE = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_TONE = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY = 14;
    private static final int CONTEXT_MENU_GROUP_SELECT = 15;
    private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_RESET = 18;
    private static final int CONTEXT_MENU_GROUP_DELETE = 19;

    /**
     * Ids for the managed showDialog, onCreateDialog and onPrepareDialog calls.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * Reconciles the activity's playlist with the service's one as soon as the binding completes,
     * then runs any auto-play that was waiting for the service.
     */
    private ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder wraps a reference to the service instance, so the service is called
            // directly rather than through intents for reads and settings.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the playlist reconciliation below, so it reflects whatever playlist the
            // service held at bind time. Later broadcasts refresh the UI again.
            refreshPlayerUi();
            // A paused service on this playlist gets the blinking time label straight away,
            // matching what a Paused broadcast would have done.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist boundPlaylist = audioService.getPlaylist();
                // When the service already holds a non-empty playlist describing the same list,
                // the activity adopts the service's instance so that both share one object, and
                // the adapter is rebound to it. Otherwise the activity's playlist is handed to the
                // service.
                if (boundPlaylist != null && boundPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(boundPlaylist)) {
                        playlist = boundPlaylist;
                        // Every hand-off of a playlist to the service in this class is paired with
                        // startPosition = 0 and setResumePlayback(false). Keep these together when
                        // adding another hand-off.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(boundPlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // Auto-play is consumed here at most once: an explicit track from the launch
                // intent wins, otherwise the first track plays if it was requested. Both flags are
                // cleared so that refreshPlaylistView does not repeat the request.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirstPending = false;
                }
                else if (autoPlayFirstPending) {
                    playTrackAt(0);
                    autoPlayFirstPending = false;
                }
            }
            // Icons follow the persisted preferences, not the fields of either playlist.
            updateShuffleIcon(getSavedShuffleMode());
            updateRepeatIcon(getSavedRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. audioService keeps the old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Loads the cache records for this screen and starts a background pass that checks them
     * against files on disk and the current playback state.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;

            // switchFile is called before loadIfNotMissing, so the per-screen cache file is loaded
            // after the common file is selected.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing(getCacheFileName());
            // The task reads the activity's fields from its background thread, so its activity
            // field has to be set before execute is called.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Audio539988.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets onStart bind again later.
            cacheServiceBound = false;
            cacheStatusObserver = null;
        }
    };

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The view may not be looked up yet. Until setCurrentTimeText or another lookup caches
            // it, ticks do nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and the current-time label once per second. It reschedules itself
     * only while the service reports playing, so the chain stops after a pause or stop until
     * refreshPlayerUi posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int position;
                if (seekBar != null) {
                    position = audioService.getCurrentPosition();
                    // A position of -1 means there is none. The label then reads "0:00", while the
                    // bar is given the -1 value as it is.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Built from ACTIVITY_TYPE: "Audio" + "_" + "event", lowercased, gives "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return (ACTIVITY_TYPE + "_" + "event").toLowerCase();
    }

    // What differs per screen: Audio590252 and Audio590841 override these.

    protected int getActivityTitleResId() {
        // Used for the toolbar title and as the analytics title.
        return R.string.Audio539988_activity_title;
    }

    /**
     * These array ids go to Playlist.isExpandable, to the direct expander in onCreate, and as
     * extras to the manager's expand action. The files, titles, descriptions and types arrays are
     * expected to line up by index.
     */
    protected int getTrackFilesResId() {
        return R.array.Audio539988_track_files;
    }

    protected int getTrackTitlesResId() {
        return R.array.Audio539988_track_titles;
    }

    protected int getTrackDescriptionsResId() {
        return R.array.Audio539988_track_descriptions;
    }

    protected int getTrackTypesResId() {
        return R.array.Audio539988_track_types;
    }

    // The playlist's name; its folder part is the folder of the screen's assets.
    protected String getPlaylistKey() {
        // Set as the expander's name in both the direct build path and expandPlaylist.
        return "Audio539988/playlist_981650_850235_539988";
    }

    /**
     * The same file name is used for the load, save and expand actions and for the load intent
     * embedded in download-and-play.
     */
    protected String getPlaylistFileName() {
        return "Audio539988_playlist.json";
    }

    /**
     * The row layout handed to PlaylistAdapter when the adapter is first created.
     */
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio539988;
    }

    /**
     * Loaded by the cache service after the common cache file has been selected.
     */
    protected String getCacheFileName() {
        return "Audio539988_cache.dat";
    }

    /**
     * Used as the explicit component of every load, save and expand intent.
     */
    protected Class<?> getPlaylistManagerClass() {
        return Audio539988_PlaylistManager.class;
    }

    // The manager's actions and broadcasts are named under this prefix.
    protected String getPlaylistManagerPrefix() {
        // Every manager action name and broadcast name is this prefix plus a fixed suffix, such as
        // "action.LOAD" or "broadcast.PLAYLIST_LOADED". The receiver filter and the senders have
        // to agree on it.
        return Audio539988_PlaylistManager.getActionPrefix();
    }

    protected Intent createPlaylistLoadIntent(String fileName) {
        // Used only to build the load PendingIntent that travels inside a download-and-play
        // request.
        return Audio539988_PlaylistManager.createLoadIntent(this, fileName);
    }

    protected PlaylistStatus getPlaylistStatus() {
        // onRestart acts on the EXPANDED and SAVED values.
        return Audio539988_PlaylistManager.getStatus(this);
    }

    protected boolean isPlaylistExpanding() {
        // Checked in onCreate so that a recreated activity does not send a second load or expand
        // while one is still running.
        return Audio539988_PlaylistManager.isExpanding(this);
    }

    // Saving or expanding.
    protected boolean isPlaylistSaving() {
        return Audio539988_PlaylistManager.isSaving(this);
    }

    protected Playlist getManagerPlaylist() {
        // The manager exchanges playlists through a static slot rather than intent extras. This
        // getter reads the result after a load or expand broadcast arrives.
        return Audio539988_PlaylistManager.getCurrentPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        // Must be called before the matching startService, because the manager reads the slot when
        // it handles the action.
        Audio539988_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // The listener for a file's or an asset's tags.
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        // Used by onPrepareDialog for every item that is not a live stream, both asset and file.
        return new Audio539988TrackInfoCallback(this, item);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Resolves the title string each time it is called, so the current locale applies.
        return getString(getActivityTitleResId());
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    /**
     * Background pass that brings the cache service's records in line with files on disk and with
     * what the audio service is doing. It returns whether any record changed, and onPostExecute
     * then redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask
    {

        Audio539988 activity;

        @Override
        protected final Object doInBackground(Object params[])
        {
            // Becomes true whenever a record is changed, so the adapter is refreshed only when
            // needed.
            boolean delayedUpdate = false;
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                // When caching is disabled, every cached file is treated as missing. As a result,
                // cached flags are cleared and DOWNLOADED records fall back to NONE.
                boolean keepDownloads = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    // Only the service's current item on this same playlist may keep or take a
                    // playing, streaming or paused status.
                    boolean playingThis = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current;
                    if (playingThis)
                    {
                        current = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        // When another playlist is playing, this empty item is what every track is
                        // compared with.
                        current = AudioItem.empty();
                    }
                    int trackCount = activity.playlist.size();
                    // The loop checks isCancelled on every pass, so cancelling from onStop ends it
                    // early.
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(current);
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            // A record flagged as cached stays cached only if caching is on and
                            // its named file exists under the cache path. For example, a record
                            // whose fileName is empty has its flag cleared.
                            if (ci.cached)
                            {
                                boolean cacheFileExists = keepDownloads && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(ci.fileName))).exists();
                                if (!cacheFileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    delayedUpdate = true;
                                }
                            }
                            else
                            if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheFileExists = keepDownloads && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(ci.fileName))).exists();
                                if (cacheFileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                delayedUpdate = true;
                            }
                            // Taken from the record fetched at the top of this iteration, before
                            // the updates above.
                            CacheItem.CacheState downloadState = ci.state;
                            // With auto-download on, QUEUED records are queued again, but only for
                            // downloadable items that are not live streams.
                            if (autoDownloadEnabled && downloadState == CacheItem.CacheState.QUEUED)
                            {
                                if (item.isDownloadable() && !item.trackType.isLiveStream())
                                {
                                    activity.audioCacheService.queueDownload(item.uri);
                                }
                            }
                            else
                            if (downloadState == CacheItem.CacheState.PLAYING || downloadState == CacheItem.CacheState.STREAMING)
                            {
                                if (!playingThis || !isCurrent)
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
                                    delayedUpdate = true;
                                }
                            }
                        }
                        // Everything below applies only to the service's current item on this
                        // playlist.
                        if (!playingThis || !isCurrent)
                        {
                            continue;
                        }
                        // Playing is recorded as STREAMING or PLAYING depending on the service.
                        // The continue skips the paused check.
                        if (activity.audioService.isPlaying())
                        {
                            activity.audioCacheService.setItemStatus(url, activity.audioService.isStreaming()
                                    ? CacheItem.CacheState.STREAMING
                                    : CacheItem.CacheState.PLAYING);
                            delayedUpdate = true;
                            continue;
                        }
                        if (activity.audioService.isPaused())
                        {
                            activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.PAUSED);
                            delayedUpdate = true;
                        }
                    }

                }
                else
                {
                    // Without a bound audio service, only the file-existence checks run, and
                    // playback statuses are left untouched.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                        {
                            continue;
                        }
                        String url = item.uri;
                        if (activity.audioCacheService.isTracked(url))
                        {
                            CacheItem ci = activity.audioCacheService.getItem(url);
                            if (ci.cached)
                            {
                                boolean cacheFileExists = keepDownloads && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(ci.fileName))).exists();
                                if (!cacheFileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    delayedUpdate = true;
                                }
                            }
                            else
                            if (ci.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                boolean cacheFileExists = keepDownloads && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && (new File(activity.audioCacheService.getCachedFilePath(ci.fileName))).exists();
                                if (cacheFileExists)
                                {
                                    activity.audioCacheService.setItemFlag(url, true);
                                }
                                else
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.CacheState.NONE);
                                }
                                delayedUpdate = true;
                            }
                        }
                    }

                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean carries the change flag to onPostExecute on the main thread.
            return new Boolean(delayedUpdate);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean delayedUpdate = (Boolean)result;
            // isCancelled is checked again because the task may be cancelled after doInBackground
            // finished. The adapter is touched only on the main thread.
            if (!isCancelled() && delayedUpdate && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, persists it, and
     * updates the icon.
     */
    private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, String message) {
        Playlist boundPlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            boundPlaylist = audioService.getPlaylist();
        }

        // The service's playlist is shuffled only when its order differs from the activity's. When
        // both are the same instance, as after onServiceConnected adopts it, hasSameOrder holds
        // and the list is shuffled once, not twice.
        if (boundPlaylist != null) {
            boundPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !boundPlaylist.hasSameOrder(playlist)) {
                    boundPlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(shuffleMode);

        // commit writes synchronously, so the stored value that getSavedShuffleMode reads back is
        // current by the time the method returns.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        // Menu paths pass null and get no toast. The indicator button passes a message.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service receives the mode through its setter, and the activity's playlist through its
     * field. The persisted value is what later reads use.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Records the first fully visible row, using 0 when no row is fully visible, and the
     * playlist's playback state and current index. refreshPlaylistView scrolls back to
     * "listIndex".
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Both buttons share one listener, so callers tell OK from Cancel by the which argument. Back
     * or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Exactly one of the two buttons is visible. Pause shows only when isPlaying is true and the
     * service holds this playlist, and play shows in every other case.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when the service's playlist describes the same list as the activity's, whether or not
     * audio is actually playing.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * SEQUENTIAL resets the drawable and uses activeIconColor, and SHUFFLE keeps the drawable and
     * uses defaultIconColor. Any other mode resets the drawable, applies activeIconColor and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int currentIconColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    currentIconColor = activeIconColor;
                    break;
                case SHUFFLE:
                    currentIconColor = defaultIconColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(currentIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat drawable with activeIconColor, ONE_TRACK uses the repeat-one
     * drawable, and ALL_TRACKS uses the plain drawable. Both of the latter end with
     * defaultIconColor from the shared filter call after the switch.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            int currentIconColor;
            switch (mode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    currentIconColor = activeIconColor;
                    break;
                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    currentIconColor = defaultIconColor;
                    break;
                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(
                            ThemeUtils.getAttributeColor(this, com.mivorio.dev850235.app981650.R.attr.colorPrimary)
                    );
                    currentIconColor = defaultIconColor;
                    break;
                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatImage.setColorFilter(currentIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Empty or null messages show nothing. The first call creates the Toast, and later calls only
     * replace its text and show it again.
     */
    private void showToast(String message) {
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

    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrackAt(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // The play button hands the activity's playlist to the service and starts the
                    // current index, or 0 when there is no playlist, with player type 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio539988.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    // Pause and stop are sent to whatever the service is playing, without checking
                    // which playlist that is.
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio539988.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio539988.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // While the service holds this playlist, it moves the selection. Otherwise only
                // the local current index moves and the rows redraw, which sets up the next press
                // of play.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio539988.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(Audio539988.this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the persisted mode, so it stays correct even after the playlist
                // object has been replaced.
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // with a toast for each step.
                Playlist.RepeatMode mode = getSavedRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        // Delegates to the shared static checker with the "material" key.
        return sharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        final String savedStatusText;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        boolean restoreTrackInfo;
        setToolbarTitle(getActivityTitleResId());
        // The controls layout is inflated into the stub. With NO_ID, the inflated root keeps the
        // id from its own layout file.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View controlsView = musicControlsStub.inflate();
            if(controlsView == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // recyclerView is dereferenced without a null check, so the content layout must contain
        // the recycler id.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1) {
            appNameResId = AppTitleHelper.getAppNameResId(this);
        }
        // restoreTrackInfo becomes true when the info dialog was showing or a lookup was in
        // progress. In either case the load below ignores the cached file's age.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            restoreTrackInfo = showingTrackInfo;
            lastBadUri = savedInstanceState.getString(KEY_LAST_7_HTML);
            gettingTrackInfoItem = savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (gettingTrackInfoItem != null) {
                restoreTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_INFO_SCROLL_Y, 0);
            // The title is restored immediately, so the bar does not flash the no-track text
            // before the service connects.
            savedStatusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            statusText = savedStatusText;
            if (savedStatusText != null) {
                setTrackTitle(savedStatusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        }
        else {
            restoreTrackInfo = false;
            savedStatusText = null;
        }
        // Only the "AutoPlayTrack" extra is used from the launch intent. It is consumed on service
        // connect or in refreshPlaylistView.
        Intent launcherIntent = getIntent();
        if (launcherIntent != null) {
            autoPlayTrack = launcherIntent.getIntExtra("AutoPlayTrack", -1);
            launcherIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirstPending = false;
        // When the manager is idle, an expandable list is loaded asynchronously. The age limit is
        // DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms, on a normal start, and 0 when restoring
        // the track-info dialog, so the cached file is reused only under the first condition.
        if (!isPlaylistExpanding()) {
            playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(),
                    getTrackFilesResId());
            if (playlistExpandable) {
                needRefreshAction = true;
                long stalenessThreshold = (!showingTrackInfo && !restoreTrackInfo)
                    ? DateUtils.DAY_IN_MILLIS
                    : 0L;
                loadPlaylist(stalenessThreshold);
            }
            else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes and the class name as its id.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = getPlaylistKey();
                Playlist.PlaylistExpander trackExpander = expander.addTracks(
                    this, getTrackFilesResId(),
                    getTrackTitlesResId(),
                    getTrackDescriptionsResId(),
                    getTrackTypesResId()
                );
                trackExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                trackExpander.shuffleMode = getSavedShuffleMode();
                trackExpander.repeatMode = getSavedRepeatMode();
                trackExpander.id = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // The manager is already expanding, for example after recreation in the middle of a
            // refresh. No request is sent, and the flags are recomputed only on a fresh start
            // because restored values already hold them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, getTrackTypesResId(),
                        getTrackFilesResId());
                needRefreshAction = playlistExpandable;
            }
            // Resumes the refresh spinner for an ongoing save or expansion. It is deferred until
            // the menu exists.
            if (isPlaylistSaving()) {
                startRefreshAnimation();
            }
        }
        // Makes the hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        {
            LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
            AdManager.loadBanner(this, adLayout);
        }
        {
            Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display != null) {
                lastRotation = display.getRotation();
            }
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies a
        // real color.
        applyToolbarColors(-1);
    }

    /**
     * toolbarBgColor is the foreground color to use, and -1 means it is derived as the contrast
     * color of the toolbar theme. activeIconColor then becomes the theme's inactive variant of
     * that color, and the loop below applies both colors to the controls.
     */
    private void applyToolbarColors(int toolbarBgColor) {
        int toolbarColor = toolbarBgColor;
        if (toolbarColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                toolbarColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                defaultIconColor = toolbarColor;
            }
        }
        else {
            defaultIconColor = toolbarColor;
        }
        // If the theme attribute is missing, activeIconColor stays equal to defaultIconColor and
        // the indicators look the same as the other buttons.
        activeIconColor = defaultIconColor;

        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeColor(this, toolbarTheme), defaultIconColor);
        }

        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(defaultIconColor);
        }
    }

    /**
     * Attaches the playlist to the list, creating the adapter only once, restores the saved scroll
     * row, and consumes a pending auto-play when the service is available.
     */
    private void refreshPlaylistView()
    {
        boolean normalTransition;
        boolean transitionPlayNeeded;
        int listIndex;
        PlaylistAdapter adapter;
        SharedPreferences sharedPrefs;
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter2 = new PlaylistAdapter(this, this, this, playlist,
                    getRowLayoutResId());
            recyclerView.setAdapter(adapter2);
        }
        else {
            adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // The row index comes from savePlaylistState in onPause, with 0 when nothing has been
        // saved yet.
        sharedPrefs = getPreferences(MODE_PRIVATE);
        if (sharedPrefs != null) {
            listIndex = sharedPrefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Auto-play starts a track only if the service is stopped, or paused on a
                // different playlist. For example, when the service is paused on this same
                // playlist, the request is dropped so that the paused position is not discarded.
                normalTransition = playlist.isSamePlaylist(audioService.getPlaylist());
                transitionPlayNeeded = audioService.isStopped() || (audioService.isPaused() && !normalTransition);
                if (transitionPlayNeeded) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending first-track request this returns before clearing anything,
                // since there is nothing to clear.
                if (!autoPlayFirstPending) {
                    return;
                }
                normalTransition = playlist.isSamePlaylist(audioService.getPlaylist());
                transitionPlayNeeded = audioService.isStopped() || (audioService.isPaused() && !normalTransition);
                if (transitionPlayNeeded) {
                    playTrackAt(0);
                }
            }
            autoPlayFirstPending = false;
        }
    }

    /**
     * Moves the current index first, even when the adapter lacks an item there. It then hands the
     * playlist to the service and starts playback, as long as the adapter has an item at that
     * index and the service reference is set.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes refreshPlayerUi take the service's now-playing
            // text instead of keeping the old title.
            trackTitleView = null;
            // If the binding is gone, for example after onStop, the play intent is also used to
            // bind again. refreshPlayerUi then runs from onServiceConnected instead of here.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * The file name is fixed rather than per class, so every screen built on this activity shares
     * one shuffle and one repeat setting.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev850235.app981650.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Returns the stored mode, or SEQUENTIAL when nothing is stored. The playlist and service
     * fallbacks run only when getPrefs returns null. valueOf throws IllegalArgumentException if
     * the stored text is not a constant name.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getSavedShuffleMode, defaulting to OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()))
            : null;
        if (mode == null)
        {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareButtonEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(com.mivorio.dev850235.app981650.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onToolbarSwatchReady(int toolbarBgColor, int primaryTextColor) {
        if (toolbarBgColor != -1) {
            toolbarColor = toolbarBgColor;
            LinearLayout controlsView = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(primaryTextColor);
    }

    private void savePlaylistFile() {
        // The action is the manager prefix plus "action.SAVE", sent explicitly to the manager
        // class with this screen's file name.
        Intent saveIntent = new Intent(getPlaylistManagerPrefix() + "action.SAVE", null, this, getPlaylistManagerClass());
        saveIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        // The playlist reaches the manager through its static setter, not through the intent. It
        // is set before the service is started.
        setManagerPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Below Android M the write-settings permission is granted at install time, so true is
     * returned without a check.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Validates the request and starts SetRingtoneService with the item, the playlist's audio
     * folder and the RingtoneManager type. Each failure shows a toast instead: storage not
     * mounted, no playlist, bad index, a live stream, or a ringtone on a device without telephony.
     */
    private void startSetSound(final int trackIndex, final int type) {
        String externalStorageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(Audio539988.this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(Audio539988.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        serviceIntent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                }
                else {
                    Toast.makeText(Audio539988.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(Audio539988.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(Audio539988.this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for error messages. Every caller passes
     * TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, and any other value throws.
     */
    private String getSoundTypeName(int type) {
        int typeNameResId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeNameResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeNameResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException((new StringBuilder("Invalid type: ")).append(type).toString());
        }
        String typeName = getString(typeNameResId);
        return typeName;
    }

    /**
     * A missing TelephonyManager counts as having phone service. Only PHONE_TYPE_NONE blocks the
     * ringtone option.
     */
    private boolean hasPhoneService() {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * First permission step: remembers the request, then on OK opens the system write-settings
     * screen for this package with request code 50. Cancel, back or an outside touch forgets the
     * request.
     */
    private void requestSettingsWritePermission(final int type, final int trackIndex) {
        permissionRequestCode = type;
        permissionRequestTrack = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev850235.app981650"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestTrack = -1;
                }
            }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    setSoundWithPermission(permissionRequestCode, permissionRequestTrack);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            switch (item.getGroupId()) {
                case CONTEXT_MENU_GROUP_PLAY:
                case CONTEXT_MENU_GROUP_SELECT:
                    playTrackAt(trackIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Download and play: the cache service is given a PendingIntent for the audio
                // service's play action, carrying the track, playlist id, manager prefix, title
                // and a nested PendingIntent that reloads this playlist.
                case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem downloadAndPlayItem = playlist.getItem(trackIndex);
                        if (downloadAndPlayItem != null && downloadAndPlayItem.isDownloadable() && !downloadAndPlayItem.trackType.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator.
                            // PendingIntents that differ only in extras would otherwise match, and
                            // one would reuse the other's extras.
                            int requestCode = IdGenerator.next();
                            Playlist currentPlaylist = playlist;
                            String title = downloadAndPlayItem.title;
                            Intent serviceIntent = new Intent(
                                    "com.mivorio.dev850235.app981650.audio.action.PLAY", null, this, AudioService.class);
                            serviceIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", trackIndex);
                            serviceIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                serviceIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            serviceIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_MANAGER_PREFIX",
                                    getPlaylistManagerPrefix());
                            if (title != null && !title.isEmpty()) {
                                serviceIntent.putExtra("com.mivorio.dev850235.app981650.extra.TITLE", title);
                            }
                            Intent loadIntent = createPlaylistLoadIntent(getPlaylistFileName());
                            serviceIntent.putExtra(
                                    "com.mivorio.dev850235.app981650.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    requestCode, serviceIntent, 0);
                            if (pendingIntent != null) {
                                // With the cache service bound it is called directly. Otherwise
                                // the same request is sent as a DOWNLOAD intent to the service
                                // through the application context, with the autoplay flag and the
                                // PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(downloadAndPlayItem.uri, false, true, pendingIntent);
                                }
                                else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", downloadAndPlayItem.uri);
                                    cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(Audio539988.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only: queued directly when the service is bound, otherwise sent as a
                // DOWNLOAD intent with autoplay false. Live streams and items that are not
                // downloadable are skipped.
                case CONTEXT_MENU_GROUP_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(trackIndex);
                        if (downloadItem != null && downloadItem.isDownloadable() && !downloadItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(downloadItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", downloadItem.uri);
                                cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Cancelling needs the bound cache service. There is no intent fallback.
                case CONTEXT_MENU_GROUP_CANCEL_DOWNLOAD:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem cancelItem = playlist.getItem(trackIndex);
                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }
                    break;
                // Deletes the cached copy, directly or through a DELETE intent when the service is
                // not bound.
                case CONTEXT_MENU_GROUP_DELETE:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(trackIndex);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteItem(deleteItem.uri);
                            }
                            else {
                                Intent cacheIntent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", deleteItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                // Pause and stop from the menu act only on the track the service is currently
                // playing from this playlist. For other rows they do nothing.
                case CONTEXT_MENU_GROUP_PAUSE:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, Audio539988.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                case CONTEXT_MENU_GROUP_STOP:
                    if (audioService != null
                            && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(trackIndex)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, Audio539988.this, audioService.getClass());
                        startService(serviceIntent);
                    }
                    break;
                // Reset rewinds the track's saved progress to 0 and, when it is the playing track,
                // also seeks the player to 0. Rows redraw only if something was actually reset.
                case CONTEXT_MENU_GROUP_RESET:
                    if (audioService != null && playlist != null) {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                        boolean handled = false;
                        if (isCurrent) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            }
                            handled = true;
                        }
                        else
                        if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUri(trackIndex), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_RINGTONE:
                    // These codes must match the switches in setSoundWithPermission and
                    // onRequestPermissionsResult.
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                        else {
                            requestSettingsWritePermission(CONTEXT_MENU_GROUP_RINGTONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_TONE:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_NOTIFICATION_TONE, trackIndex);
                        }
                        else {
                            requestSettingsWritePermission(CONTEXT_MENU_GROUP_NOTIFICATION_TONE, trackIndex);
                        }
                    }
                    break;
                case CONTEXT_MENU_GROUP_ALARM_TONE:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setSoundWithPermission(CONTEXT_MENU_GROUP_ALARM_TONE, trackIndex);
                        }
                        else {
                            requestSettingsWritePermission(CONTEXT_MENU_GROUP_ALARM_TONE, trackIndex);
                        }
                    }
                    break;
                // Records the item before showing the progress dialog, because onPrepareDialog
                // reads gettingTrackInfoItem to start the lookup.
                case CONTEXT_MENU_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem infoItem = playlist.getItem(trackIndex);
                        if (infoItem != null) {
                            infoItem.trackType.isLiveStream();
                            gettingTrackInfoItem = infoItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    break;
                // Shares the formatted track text as plain text, using the app name as a fallback,
                // or shows an error toast when there is no playlist or no item.
                case CONTEXT_MENU_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem current = playlist.getItem(trackIndex);
                            if (current != null) {
                                String shareText = buildNowPlayingText(current);
                                if (shareText.length() == 0) {
                                    String shareTitle = AppTitleHelper.getAppName(this, appNameResId);
                                    shareText = getString(R.string.listening_to, shareTitle);
                                }
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                int userMessageResId = R.string.error_could_not_get_selected_item;
                                Toast.makeText(Audio539988.this, userMessageResId, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            int userMessageResId = R.string.error_no_playlist;
                            Toast.makeText(Audio539988.this, userMessageResId, Toast.LENGTH_LONG).show();
                        }

                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            // Every handled group reports true, even when its preconditions failed and nothing
            // happened.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    // The request code is the context menu group: 1 ringtone, 2 notification sound, 3 alarm sound.
    private void setSoundWithPermission(int type, int trackIndex) {
        permissionRequestCode = type;
        permissionRequestTrack = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The field is read when OK is pressed, which is after this
                                    // method stored the group code in it.
                                    ActivityCompat.requestPermissions(
                                            Audio539988.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    permissionRequestCode = -1;
                                    permissionRequestTrack = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestTrack = -1;
                        }
                    }
                );
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type
                );
            }
        }
        else {
            switch (type) {
                case CONTEXT_MENU_GROUP_RINGTONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_GROUP_NOTIFICATION_TONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_GROUP_ALARM_TONE:
                    startSetSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_TONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetSound(permissionRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * Receives the audio service's local broadcasts, registered from onStart to onStop. Every
     * broadcast is ignored unless the service holds this playlist, so another screen's playback
     * never changes these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.STATE");
                intent.getIntExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                // The state extra has to be a PlaybackState constant name, because valueOf throws
                // on any other value and on null.
                AudioService.PlaybackState stateEnum = AudioService.PlaybackState.valueOf(state);
                switch (stateEnum) {
                    // Preparing shows the service's title and the pause button at once and resets
                    // progress, before any audio is heard.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the bar and times, and blanks the title unless it already
                    // shows the no-track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through refreshPlayerUi, which also restarts the one-second
                    // progressUpdater chain.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused leaves the position alone and starts blinking the time label.
                    // stopBlink ends it on the next Preparing, Playing or Stopped.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows redraw, so per-track status icons follow the
                // player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev850235.app981650.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text means no track. While the service is stopped, a real title is
                // replaced by an empty string unless the status already reads no track.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app981650.broadcast.ERROR".equals(action)) {
                // Errors are shown in the title line. A broadcast without a message changes
                // nothing.
                String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry needs both the switch and telephony, the same condition that
            // startSetSound enforces.
            if (ringtoneMenuEnabled && hasPhoneService()) {
                menu.add(CONTEXT_MENU_GROUP_RINGTONE, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_NOTIFICATION_TONE, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_ALARM_TONE, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(CONTEXT_MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
            }
            PlaylistAdapter.addTrackActions(menu, trackIndex, item, audioService,
                    isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex), audioCacheService);
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected.
    private void syncServicePlaylist(Playlist loadedPlaylist) {
        // If the service has no playlist, the loaded one is simply handed over. If the service
        // plays a different list, nothing is handed over. In the remaining cases the current index
        // is carried across, the service's playback state is copied, and the service receives the
        // loaded playlist.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the item the service
                    // is playing. Otherwise the item is searched in the loaded list by identity
                    // and then by uri. For example, if the service plays the item with uri U and U
                    // sits at position 4 of the loaded list, the loaded list's current index
                    // becomes 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = loadedPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = loadedPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A failed lookup leaves index at -1. isValidIndex then rejects it, so the
                    // loaded list keeps its own current index.
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A load or expansion result replaces the playlist,
     * NOT_LOADED triggers an expansion, and an expansion error stops the spinner. Registered from
     * onStart to onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action))
            {
                // Computed before the playlist is replaced: the service had no playlist, or
                // already played this one. Such a service is then handed the new instance even if
                // syncServicePlaylist returned early.
                boolean previouslyInSync = audioService != null
                    && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist takes the persisted repeat and shuffle modes, so the
                    // manager's copy cannot override the user's settings.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    // After a load, the playlist is written back to its file through the manager's
                    // save action.
                    savePlaylistFile();
                    if (previouslyInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action))
            {
                // No usable saved file exists, so the playlist is rebuilt from the resource
                // arrays.
                expandPlaylist();
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action))
            {
                // The same steps as PLAYLIST_LOADED but without a save, because expandPlaylist
                // already asks the manager to save after expanding. The spinner stops even when no
                // playlist came back.
                boolean previouslyInSync = audioService != null
                        && ((audioService.getPlaylist() == null)
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());
                    if (previouslyInSync) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action))
            {
            }
            else if ((getPlaylistManagerPrefix() + "broadcast.ERROR").equals(action))
            {
                // Only ERROR_EXPANDING has an effect, stopping the spinner. The status extra has
                // to be a PlaylistStatus constant name.
                String status = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load this screen's playlist file, passing the maximum age in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAgeThresholdMillis) {
        Intent loadIntent = new Intent(getPlaylistManagerPrefix() + "action.LOAD", null, this, getPlaylistManagerClass());
        loadIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeThresholdMillis);
        startService(loadIntent);
    }

    /**
     * Seeds the manager's static slot with an empty playlist carrying this screen's name, modes
     * and id before starting the service. The manager then fills it from the four resource arrays
     * and saves it afterwards.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(getPlaylistManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getPlaylistManagerClass());
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = getPlaylistKey();
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.id = getClass().getName();
        setManagerPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID", getTrackFilesResId());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID", getTrackTitlesResId());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackDescriptionsResId());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackTypesResId());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        expandIntent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Without a refresh item yet, the request is only recorded, and onCreateOptionsMenu starts it
     * later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared even when there is no item, so a stopped refresh is not
     * replayed when the menu appears.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the bar from the service. When it holds this playlist with a current track, the
     * duration sets the bar maximum and the position, title and total time are filled in. In every
     * other case the controls reset to the no-track state and the rows redraw.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                int position;
                int duration;
                if (audioService.hasCurrentTrack()) {
                    int max = audioService.getDuration();
                    seekBar.setMax(max);
                    // The title is overwritten only when nothing meaningful is shown: no cached
                    // view, no status yet, or the no-track text. A title from a recent broadcast
                    // is kept.
                    if (trackTitleView == null || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    String durationText = duration != -1
                            ? TimeFormat.format(duration)
                            : "0:00";
                    setTotalTimeText(durationText);
                    // The progress chain is posted only while playing. A paused track shows a
                    // fixed position.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }
                // A new listener is installed on each refresh. User drags seek the player only
                // while it plays this playlist, but the time label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so later comparisons see the
     * latest value.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Stopping the blink also forces the label visible, since the blink may have stopped in its
     * hidden phase.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound) {
            if (!serviceBinding) {
                serviceBinding = true;
                Intent startIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.START", null, this, AudioService.class);
                startIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                bindService(startIntent, serviceConnection, BIND_AUTO_CREATE);
            }
        }
        if (!cacheServiceBound) {
            // bindService returns true as soon as the request is accepted, before
            // onServiceConnected runs.
            cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev850235.app981650.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getPlaylistManagerPrefix() + "broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the binding completes, audioService may still be null, so this shows the no-track
        // state until onServiceConnected refreshes it.
        refreshPlayerUi();
    }

    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = getPlaylistStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !isPlaylistSaving()) {
            savePlaylistFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    public class SetRingtoneReceiver
        extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        SubMenu subMenu;
        MenuItem modeItem = menu.findItem(R.id.shuffle_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                MenuItem subMenuItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        modeItem = menu.findItem(R.id.repeat_mode);
        if (modeItem != null) {
            subMenu = modeItem.getSubMenu();
            if (subMenu != null) {
                int subMenuId = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        subMenuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        subMenuId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = subMenu.findItem(subMenuId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // Refresh saves the scroll state and forces a new expansion, whatever the age of the
            // saved file.
            case R.id.refresh:
                 {
                    savePlaylistState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio539988.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.share: {
                // The share text prefers the service's current track, adding its uri when it is a
                // web uri. Otherwise it uses the playlist's current item, and falls back to the
                // app name when both are empty.
                String playText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        playText = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (playText.length() > 0) {
                            playText += " ";
                        }
                        playText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem current = playlist.getCurrentItem();
                    playText = buildNowPlayingText(current);
                }
                if (playText.length() == 0) {
                    String shareTitle = AppTitleHelper.getAppName(this, appNameResId);
                    playText = getString(R.string.listening_to, shareTitle);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, playText);
                startActivity(sendIntent);
                }

               break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                }
                break;
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            default:
                handled = false;
                break;
        }
        if (!handled) {
            boolean superHandled = super.onOptionsItemSelected(item);
            if (superHandled) {
                handled = superHandled;
            }
        }
        return handled;
    }

    /**
     * Cancels a running info lookup when the progress dialog is dismissed. removeDialog drops the
     * managed instance, so the next showDialog creates it again.
     */
    private class CancelListener
        implements DialogInterface.OnCancelListener
    {

        @Override
        public void onCancel(DialogInterface dialog)
        {
            if (trackInfoTask != null)
            {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                removeDialog(GET_TRACK_INFO_DIALOG);
            }
        }
    }

    @Override
    protected void onUserLeaveHint(){
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if(gettingTrackInfoItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, gettingTrackInfoItem);
        }
        outState.putString(KEY_LAST_7_HTML, lastBadUri);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(
                    com.mivorio.dev850235.app981650.R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt(KEY_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch(id) {
            case GET_TRACK_INFO_DIALOG : {
                ProgressDialog pDialog = new ProgressDialog(this);
                pDialog.setMessage(getString(R.string.getting_track_info));
                pDialog.setIndeterminate(true);
                pDialog.setOnCancelListener(new CancelListener());
                dialog = pDialog;
            }
            break;
            case TRACK_INFO_DIALOG : {
                LayoutInflater factory = LayoutInflater.from(this);
                trackInfoView = factory.inflate(
                        com.mivorio.dev850235.app981650.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            }
            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        if (id == GET_TRACK_INFO_DIALOG) {
            if (gettingTrackInfoItem != null) {
                final AudioItem item = gettingTrackInfoItem;
                // Live streams download server metadata unless their uri equals lastBadUri. In
                // that case the dialog opens at once with an empty result.
                if (item.trackType.isLiveStream()) {
                    if (isNewUri(item.uri)) {
                        gettingTrackInfoItem = item;

                        Downloader.DownloadListener listener = new Audio539988DownloadCallback(this, item);

                        Downloader downloader = new Downloader(listener);
                        trackInfoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, DownloadResult.empty());
                    return;
                }
                gettingTrackInfoItem = item;
                TrackInfoListener listener = createTrackInfoListener(item);

                // Assets are opened relative to the playlist's audio folder when one is set. For
                // example, folder "music" and uri "intro.mp3" open "music/intro.mp3", while an
                // empty folder opens "intro.mp3".
                if (item.isAsset()) {
                    AssetMetadataTask task = new AssetMetadataTask(listener);
                    trackInfoTask = task;
                    try {
                        String audioFolder = playlist != null ? playlist.audioFolder : null;
                        AssetFileDescriptor fd = getAssets().openFd(
                                audioFolder != null && !"".equals(audioFolder)
                                    ? audioFolder + "/" + item.uri
                                    : item.uri
                        );
                        task.execute(new AssetFileDescriptor[]{fd});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        // Removal is posted rather than done here, so it runs after
                        // onPrepareDialog returns and the dialog is not removed while it is still
                        // being shown.
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(GET_TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }
                // Other items are read as files or uris by a FileMetadataTask.
                FileMetadataTask task = new FileMetadataTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{item.uri});
                return;
            }
            // With no pending item, for example after the lookup finished before recreation, the
            // progress dialog is removed instead of waiting forever.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(GET_TRACK_INFO_DIALOG);
                    }
                });
            }
        }
        else if (id == TRACK_INFO_DIALOG) {
            // Each optional section, meaning its heading, line and text, is shown only when its
            // value is non-empty. The title falls back to a "no title" string.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(
                        com.mivorio.dev850235.app981650.R.id.title_text);
                if (textView != null) {
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(com.mivorio.dev850235.app981650.R.string.track_has_no_title));
                }
                View headingView = trackInfoView
                        .findViewById(com.mivorio.dev850235.app981650.R.id.artist_heading);
                View lineView = trackInfoView
                        .findViewById(com.mivorio.dev850235.app981650.R.id.artist_line);
                textView = (TextView)trackInfoView
                        .findViewById(com.mivorio.dev850235.app981650.R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.album_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.year_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headingView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.description_heading);
                lineView = trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headingView != null) {
                        headingView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView)trackInfoView.findViewById(com.mivorio.dev850235.app981650.R.id.scrollview);
                        if (scroll != null) {
                            // Posted so the scroll runs after layout, when the description's
                            // height is known, and restores trackInfoScrollY.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingView != null) {
                        headingView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * A null uri is never new, and any other uri is new unless it equals lastBadUri.
     */
    private boolean isNewUri(String url) {
        return url != null && !url.equals(lastBadUri);
    }

    /**
     * Clears the lookup state at once, then on the main thread closes the progress dialog, fills
     * the info fields and opens the info dialog. The artist, album and year fields are emptied, so
     * only title, description and stream status can show.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult resolved) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    final String description;
                    String trackInfoTitle = null;
                    String trackInfoShoutcast = "";
                    // DownloadResult.empty() is compared by identity as the "nothing resolved"
                    // marker.
                    if (resolved != null && resolved != DownloadResult.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (resolved.getSongTitle().length() > 0) {
                            // For example, item title "Radio" with song "Tune" gives "Radio", two
                            // line separators, then "Tune". An empty song title leaves just
                            // "Radio".
                            trackInfoTitle = item.title + lineSeparator + lineSeparator
                                    + resolved.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block has five lines: online or offline status, then current
                        // and unique listeners, peak, maximum and bitrate, each built from a
                        // resource format string.
                        trackInfoShoutcast = getString(resolved.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + lineSeparator
                                + getString(R.string.metadata_current_listeners,
                                Integer.valueOf(resolved.currentListeners),
                                Integer.valueOf(resolved.uniqueListeners))
                                + lineSeparator
                                + getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(resolved.peakListeners))
                                + lineSeparator
                                + getString(R.string.metadata_max_listeners,
                                Integer.valueOf(resolved.maxListeners))
                                + lineSeparator
                                + getString(R.string.metadata_bitrate,
                                Integer.valueOf(resolved.bitrate));
                    } else {
                        trackInfoTitle = item.title;
                    }
                    Audio539988.this.trackInfoTitle = trackInfoTitle;
                    Audio539988.this.trackInfoShoutcast = trackInfoShoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    description = item.description;
                    trackInfoDescription = description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    // The pending lookup is over.
    static void resetTrackInfo(Audio539988 owner) {
        owner.trackInfoTask = null;
        owner.gettingTrackInfoItem = null;
    }

    // A new lookup opens at the top.
    static void resetTrackInfoScroll(Audio539988 owner) {
        owner.trackInfoScrollY = 0;
    }

    // An info dialog left from an earlier lookup is dropped, so showDialog builds a fresh one.
    static void prepareTrackInfoDialog(Audio539988 owner) {
        owner.removeDialog(TRACK_INFO_DIALOG);
    }

    @Override
    protected void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Formats an item for sharing: the title, then the album, artist and year that are present in
     * parentheses, then the uri when it is a web uri. For example, title "Intro" with artist
     * "Band" gives "Intro (Band)". An item without a title uses its uri alone.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String result = "";
        if (audioItem != null) {
            String nowPlayingText = audioItem.title;
            if (nowPlayingText != null && nowPlayingText.length() > 0) {
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }

                if (hasAlbum || hasArtist || hasYear) {
                    nowPlayingText += " (";
                    if (hasAlbum) {
                        nowPlayingText += album;
                        if (hasArtist) {
                            nowPlayingText += ", " + artist;
                        }
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlayingText += artist;
                        if (hasYear) {
                            nowPlayingText += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlayingText += year;
                    }
                    nowPlayingText += ")";
                }

                if (audioItem.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
                result = nowPlayingText;
            }
            else {
                nowPlayingText = audioItem.uri;
                if (nowPlayingText != null && nowPlayingText.length() > 0) {
                    result = audioItem.uri;
                }
            }
        }

        // The result is always wrapped in the listening_to format, even when it is empty.
        return getString(R.string.listening_to, result);
    }

}
