/*
 * Shows one playlist of audio tracks in a RecyclerView, with a control bar for play, pause,
 * previous, next, shuffle, repeat and seeking, and drives playback through a bound AudioService.
 * The playlist is either built right away from resource arrays or, when it is expandable, loaded,
 * expanded and saved by Audio539983_PlaylistManager, which hands the result back through its
 * static current playlist and a local broadcast. onStart binds the audio and cache services and
 * registers three local receivers; onStop undoes all of it. When the audio service connects, it
 * either takes this activity's playlist or gives back its own copy of the same playlist. The track
 * context menu leads to ringtone setting (through write-settings and storage permission steps),
 * sharing, track info dialogs and cache downloads, with CacheSyncTask bringing cache flags in line
 * with the files on disk and the service.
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
 * Acts as the click listener for every control-bar button and as the adapter's callback for track
 * taps and track context menus, so all user actions on the list arrive in this class.
 */
public class Audio539983 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Also read by CacheSyncTask through its activity reference; playTrack and several menu
     * actions cast its adapter to PlaylistAdapter, so the adapter set in refreshPlaylistView must
     * stay of that type.
     */
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;

    /**
     * Returns false, marking this as a list screen rather than a detail screen for the base
     * activity.
     */
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Supplies audio_main as the layout, which must contain the recycler, the music_controls stub
     * and the control views looked up by id below.
     */
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog ids used with showDialog, onCreateDialog and onPrepareDialog: GET_TRACK_INFO_DIALOG
     * is the indeterminate progress dialog whose preparation starts a lookup, and
     * TRACK_INFO_DIALOG shows the collected fields.
     */
    static final int GET_TRACK_INFO_DIALOG = 3;
    static final int TRACK_INFO_DIALOG = 2;

    /**
     * One file name used for every save, load and expand request and for the load intent handed to
     * the audio service, so all of them read and write the same saved playlist.
     */
    private static final String DEFAULT_PLAYLIST_FILENAME = "Audio539983_playlist.json";
    /**
     * -1 means the app name resource has not been looked up yet; onCreate resolves it once and the
     * share actions pass it to AppTitleHelper.getAppName.
     */
    int appNameResId = -1;
    /**
     * The activity's playlist; onServiceConnected may replace it with the service's copy, and the
     * playlist manager receiver replaces it with each loaded or expanded result.
     */
    private Playlist playlist;
    private AudioCacheApi cacheUpdater;
    /**
     * Saved under the key "LastBad7Html"; isNewUri compares against it so a live stream lookup is
     * skipped for that uri, and failed lookups reset it to null.
     */
    volatile String lastBadUri;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether the playlist goes through the playlist manager; computed from the track type
     * and file arrays and kept across recreation in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; it is set true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * The receivers below are created and registered in onStart and unregistered and nulled in
     * onStop; a null field is what tells onStart to register again.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started each time the cache service connects and cancelled in onStop, so a sync never
     * outlives the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * serviceBound is set only once the connection arrives, while bindRequested is set as soon as
     * bindService is called; onStart checks both so a bind that is still pending is not requested
     * twice.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Set from the return value of bindService in onStart, so it is already true while the
     * connection is still pending; onStop unbinds whenever it is true.
     */
    private boolean cacheBound;
    private AudioServiceReceiver audioServiceReceiver;
    private LocalBroadcastManager broadcastManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Remember which ringtone request (1 ringtone, 2 notification, 3 alarm) and which track
     * position are waiting on a permission step; -1 in either means nothing is pending.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Reread from PodcastPreferences at each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colours start as the same default and are recomputed in applyToolbarColors; play,
     * pause, time and title views use activeColor and the shuffle and repeat indicators use
     * inactiveColor when their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and cleared again at each onPause.
     */
    private boolean configRetained;
    /**
     * Records that refresh progress was asked for before the refresh menu item existed;
     * onCreateOptionsMenu then starts the progress, and it is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Checked together with autoPlayTrack when the service connects and when the playlist view is
     * refreshed; when set, track 0 is played and the flag is cleared so it fires once.
     */
    private boolean autoPlayPending;
    private int toolbarColor;
    /**
     * These flags gate the context menu entries and the share action; onContextItemSelected checks
     * them again so a disabled action does nothing even if its item is selected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * True while the track info dialog is on screen; saved across recreation, cleared by the
     * dialog's OK button or cancel, and set by showTrackInfo just before showing it.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The field values rendered by onPrepareDialog for TRACK_INFO_DIALOG; an empty or null value
     * hides that field's heading, line and text, and all of them are saved in the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running lookup for the progress dialog; cancelled when the dialog is cancelled or the
     * activity is destroyed, and cleared when results arrive.
     */
    LoadTask trackInfoTask;
    /**
     * The track whose info is being fetched; onPrepareDialog reads it to start the lookup, and it
     * is saved as a Parcelable so a restored activity knows a lookup was in progress.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Scroll offset of the track info scroll view, captured in onSaveInstanceState and reapplied
     * after the description is shown; a new lookup resets it to 0.
     */
    int trackInfoScrollY;
    /**
     * Flips at every blink tick to alternate the current-time view between visible and invisible.
     */
    private boolean titleBlinkOn;
    /**
     * Created with the activity on the main thread; used to post dialog removal and the track info
     * display so they run after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;
    /**
     * Track index taken from the "AutoPlayTrack" intent extra; -1 means no automatic start, and it
     * is reset to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // Runs on each connection: takes the service from the binder, refreshes the control bar,
        // then decides whose playlist both sides use and starts any pending automatic play.
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The service is reached through the binder's serviceRef, whose get() may give null,
            // so every use below checks audioService first.
            ServiceBinder b = (ServiceBinder) binder;
            audioService = (AudioService) b.serviceRef.get();
            serviceBound = true;
            // Refreshes seek bar, times, title and buttons now that the service can be queried.
            refreshPlaybackState();
            // A paused track of this playlist makes the current-time view blink, matching what the
            // Paused broadcast does later.
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null)
                    blinkTimer.start();
            }
            // When the service already holds a different non-empty playlist, neither branch runs
            // and each side keeps its own playlist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    // The start position is reset to 0 and resumed playback turned off whenever
                    // the service's playlist is set or adopted here.
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // The service is playing this playlist, so use its copy
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                    // The adapter is switched to the service's copy so the rows reflect its
                    // current track.
                    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }
                // An explicit track from the intent wins over autoPlayPending; both flags are
                // cleared so the start happens once per activity launch.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
            // Indicators reflect the modes stored in preferences, which getShuffleMode and
            // getRepeatMode read first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // bindRequested is left set, so onStop still unbinds this connection.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The cache service is reached the same way as the audio service, through the binder's
            // serviceRef.
            ServiceBinder b = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) b.serviceRef.get();
            cacheBound = true;
            // switchFile and loadIfNotMissing run with the two file names before CacheSyncTask
            // starts, so the sync works on the cache state these calls set up.
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.loadIfNotMissing("Audio539983_cache.dat");
            // A new task is made for each connection because an AsyncTask can only be executed
            // once; it is stored so onStop can cancel it.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio539983.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // The cache updater is dropped along with the connection.
            cacheUpdater = null;
        }
    };

    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Asks the shared checker, with the "material" argument, whether the parent activity can be
     * reached.
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio539983_activity_title);
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the share and "listening to" text for one item: "title (artist, album, year)" with
     * absent parts left out, just the title when all three are absent, the item uri when there is
     * no title, and an empty inner text for a null item. For example title "Intro", no artist,
     * album "Live" and no year gives "Intro (Live)". The inner text is always wrapped in the
     * listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String nowPlayingText = "";
        if (item != null) {
            boolean got_title = false;
            String title = item.title;
            // A title counts only when it is non-null and non-empty; the same test is used for
            // artist, album, year and uri below.
            if (title != null && title.length() > 0) {
                got_title = true;
            }
            if (got_title) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean got_artist = false;
                boolean got_album = false;
                boolean got_year = false;
                if (artist != null && artist.length() > 0) {
                    got_artist = true;
                }
                if (album != null && album.length() > 0) {
                    got_album = true;
                }
                if (year != null && year.length() > 0) {
                    got_year = true;
                }
                // Each present part after the first is preceded by ", ", so the parentheses never
                // hold a leading or trailing comma.
                if (got_artist || got_album || got_year) {
                    nowPlayingText = title + " (";
                    if (got_artist) {
                        nowPlayingText += artist;
                        if (got_album) {
                            nowPlayingText += ", " + album;
                        }
                        if (got_year) {
                            nowPlayingText += ", " + year;
                        }
                    } else {
                        if (got_album) {
                            nowPlayingText += album;
                            if (got_year) {
                                nowPlayingText += ", " + year;
                            }
                        } else {
                            if (got_year) {
                                nowPlayingText += year;
                            }
                        }
                    }
                    nowPlayingText += ")";
                } else {
                    nowPlayingText = title;
                }
                // The uri is appended after a space only when there is a title and hasWebUri is
                // true, so a shared text carries a link for web tracks.
                if (item.hasWebUri()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item.uri;
                }
            } else {
                // Without a title the uri stands alone, whether or not it is a web uri.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlayingText);
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only calls the base class; the saved values are read back in onCreate instead.
     */
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Stores everything onCreate reads back: the lookup item, the last failed uri, the dialog flag
     * and fields, the progress and refresh flags, the expandable flag and the shown track title.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken live from the open dialog and written only while it is
        // showing; onCreate falls back to 0 when the key is missing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        // The shown title is restored in onCreate through setTrackTitle so the control bar text
        // survives rotation.
        outState.putString("StatusText", statusText);

    }

    /**
     * Colours the control bar from a header colour, where -1 means derive it from the toolbar
     * theme: the contrast colour of the theme colour becomes activeColor. inactiveColor is
     * computed from the theme colour and activeColor, or equals activeColor when the theme
     * attribute is missing.
     */
    private void applyToolbarColors(int headerColor) {
        if (headerColor == -1) {
            int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            // If toolbar_theme resolves to 0, activeColor keeps its previous value, which is the
            // field default on the first call.
            if (toolbarThemeResId != 0) {
                int appColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
                headerColor = appColor;
                headerColor = ThemeUtils.getContrastColor(headerColor);
                activeColor = headerColor;
            }
        } else {
            activeColor = headerColor;
        }
        // Starts as activeColor so the indicators stay visible when no theme colour is available
        // for getInactiveColor.
        inactiveColor = activeColor;
        int toolbarThemeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            int appColor = ThemeUtils.getThemeColor(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getInactiveColor(appColor, activeColor);
        }
        // Play, pause, prev, next, the title and both time labels get activeColor; each view is
        // checked for null because the control bar may not have been inflated.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The indicators get the inactive tint here; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when their mode is on.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Called with the swatch colours: a header colour other than -1 paints the control bar
     * background, and the accent colour, possibly -1, is passed to applyToolbarColors, which then
     * falls back to the theme.
     */
    protected void onToolbarSwatchReady(int headerColor, int accentColor) {
        if (headerColor != -1) {
            toolbarColor = headerColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Releases everything onStart set up, in order: saves an expandable playlist, cancels the
     * cache sync, unbinds both services, unregisters the three receivers, drops cached views and
     * hides refresh progress.
     */
    protected void onStop() {
        super.onStop();
        // The save is skipped while the manager is already saving or expanding, so no second save
        // is queued while one is in flight.
        if (playlistExpandable && !Audio539983_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Keyed on bindRequested rather than serviceBound so a bind whose connection has not yet
        // arrived is undone too.
        if (bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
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
        // The title view and seek bar are dropped; setTrackTitle and refreshPlaybackState look
        // them up again, and progressUpdater stops once seekBar is null.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    /**
     * Collapses the refresh item's action view and clears progressPending so a later
     * onCreateOptionsMenu does not restart the progress.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressPending = false;
    }

    /**
     * Expands the refresh item's action view to show progress; if the menu has not been created
     * yet, progressPending is set and onCreateOptionsMenu calls this again once the item exists.
     */
    private void updateRefreshMenuItem() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            pending = true;
        }
        progressPending = pending;
    }

    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels any running track info lookup and drops the lookup item and the service reference
     * before the base class tears down.
     */
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be set before onStart, which registers all three receivers through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // restoredTrackInfo turns true when a lookup item comes back from the saved state, which
        // makes the playlist load below accept any saved age.
        setToolbarTitle(R.string.Audio539983_activity_title);
        boolean restoredTrackInfo = false;

        // The control bar is a ViewStub inflated from music_controls; NO_ID leaves the inflated
        // root with the id it has in its own layout.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(ViewStub.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Play and pause are cached in fields because updatePlayPauseButtons toggles them often;
        // the other buttons only need their listener set here.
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        playlistView = (RecyclerView) findViewById(R.id.recycler);

        // setHasFixedSize lets the RecyclerView skip relayout of itself when the adapter changes
        // its contents.
        playlistView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppTitleHelper.getAppNameResId(this);
        }
        // Reads back the keys written by onSaveInstanceState; missing booleans default to false
        // and the scroll offset to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                restoredTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is shown at once so the control bar does not flash empty before the
            // service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The auto-play index is read from the launching intent; -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // When the manager is idle this activity decides how to get the playlist; when it is busy,
        // its result arrives later through PlaylistManagerReceiver.
        if (!Audio539983_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio539983_track_types, R.array.Audio539983_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is 1000*60*60*24 = 86,400,000 ms (one day) for a normal start, but 0
                // when a track info dialog is showing or a lookup was restored.
                int loadSavedMaxAgeMillis = 0;
                if (!showingTrackInfo && !restoredTrackInfo)
                    loadSavedMaxAgeMillis = 1000 * 60 * 60 * 24;
                loadPlaylist(loadSavedMaxAgeMillis);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays;
                // its id is this class's name and it starts with the stored shuffle and repeat
                // modes.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio539983/playlist_981650_850235_539983";
                Playlist.PlaylistExpander tracksExpander = expander.addTracks(this,
                        R.array.Audio539983_track_files,
                        R.array.Audio539983_track_titles,
                        R.array.Audio539983_track_descriptions,
                        R.array.Audio539983_track_types);
                tracksExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.id = getClass().getName();
                playlist = tracksExpander.build();
                refreshPlaylistView();
            }
        } else {
            // Only a fresh start computes the flags here; a recreated activity already restored
            // them from the saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio539983_track_types,
                        R.array.Audio539983_track_files);
            }
            // An expansion in progress shows refresh progress, or marks it pending until the menu
            // exists.
            if (Audio539983_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
        // Display rotation is recorded once at creation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes the control bar take its colours from the toolbar theme until a swatch arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Saves list position and playback state to preferences each time the screen leaves the
     * foreground, and clears configRetained.
     */
    protected void onPause() {
        super.onPause();
        savePlaylistState();
        configRetained = false;
    }

    protected void onResume() {
        super.onResume();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * On return from the background an expandable playlist is refreshed from the manager: EXPANDED
     * starts a new expansion, SAVED loads the saved file if it is at most one day old, and any
     * other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audio539983_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * Sets up what onStop releases: the audio service bind with the START action and player type
     * 0, the cache service bind, and the local receivers for service state, ringtone results and
     * playlist manager results.
     */
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // Both flags are checked so an existing or pending connection is not bound twice.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev850235.app981650.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // cacheBound holds the result of bindService, so a refused bind leaves it false and is
            // retried at the next onStart.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            // All five audio service broadcasts go to one receiver, which ignores them unless the
            // service plays this playlist.
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        // Load, not-loaded, saved, expanded and error results of the playlist manager are handled
        // by PlaylistManagerReceiver.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Uses the service reference held right now, which may still be the one from before
        // onStop; onServiceConnected refreshes again once the new connection arrives.
        refreshPlaybackState();
    }

    /**
     * The text last passed to setTrackTitle, kept even when no title view exists; several places
     * compare it with the no_track string to decide whether to overwrite the title.
     */
    private String statusText;

    /**
     * True only when the service is held and its playlist counts as the same playlist as this
     * activity's; most control-bar updates and all service broadcasts are gated on it.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Syncs the control bar with the service: an enabled seek bar, position, total time, title and
     * buttons when this playlist is being played, otherwise a disabled, zeroed bar showing
     * no_track.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // held, no title was set, or the title still shows no_track; playTrack nulls
                    // trackTitleView to force this.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int seekPosition = audioService.getCurrentPosition();
                    // A position of -1 from the service shows as 0 and "0:00"; a total of -1 also
                    // shows "0:00".
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormat.format(seekPosition));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalTime = audioService.getDuration();
                    setTotalTime(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
                    if (audioService.isPlaying()) {
                        // Starts the once-a-second progress loop; progressUpdater reposts itself
                        // only while the service keeps playing.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, and only while the service still plays this
                        // playlist; the time label follows the thumb either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                // Stops any blinking and leaves the current-time view visible.
                startTitleBlink();
                // Rows are redrawn so no row still shows a playing state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The isPlaying argument counts only when the service plays this playlist, so another
     * playlist's playback shows the play button here. Exactly one of the two buttons is visible
     * afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlayingThisPlaylist()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself is handed over through the
     * manager's static setCurrentPlaylist before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.action.SAVE",
                null,
                this,
                Audio539983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        Audio539983_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The result comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes
     * PlaylistManagerReceiver start an expansion instead.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.action.LOAD",
                null,
                this,
                Audio539983_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Hands the manager an empty playlist with this playlist's name, source, modes and id, plus
     * the resource ids of the four track arrays; the manager fills it, saves it because
     * SAVE_AFTER_EXPANDING is true, and replies with PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio539983_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio539983/playlist_981650_850235_539983";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();
        Audio539983_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILES_RES_ID", R.array.Audio539983_track_files);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio539983_track_titles);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio539983_track_descriptions);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio539983_track_types);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME", DEFAULT_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shows refresh progress until the expanded or error broadcast hides it.
        updateRefreshMenuItem();
    }

    /**
     * Writes the first fully visible row (-1, as with an empty list, becomes 0), the playback
     * state name and the current index to this activity's preferences; refreshPlaylistView scrolls
     * back to listIndex.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    ed.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, restores the
     * saved scroll position, then runs any pending automatic play.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio539983);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int restoreLst = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(restoreLst);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                // Automatic play starts only if the service is stopped, or paused on a different
                // playlist, so it never interrupts playback in progress; the flags are cleared
                // even when nothing starts.
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean differentPlaylist = !playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && differentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Plays one row: the playlist's current index is set, the service is given this playlist and a
     * play intent for the index, and the title view is dropped so refreshPlaybackState rewrites
     * the title from the service. Nothing is sent when the adapter has no item at that index or
     * the service is not held.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                audioService.setResumePlayback(false);
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", index);
                // startService keeps the service running after this activity unbinds; when no
                // connection exists yet, the same intent is also used to bind.
                startService(intent);
                trackTitleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Each tick alternates the current-time view between visible and invisible; started when
     * playback pauses and stopped by startTitleBlink.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Stops the blink and forces the current-time view visible, but only once that view has been
     * looked up by setCurrentTime.
     */
    private void startTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Records the text in statusText first, so the text is kept for saving even when the title
     * view cannot be found.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * The time views are looked up lazily and cached; a missing view turns the call into a no-op.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Applies the mode to both the activity's playlist and the service's playlist, shuffling each
     * when SHUFFLE is chosen, updates the indicator, stores the mode and shows the optional
     * message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service playlist is shuffled only when hasSameOrder says its order differs
                // from the activity's, keeping the two aligned when the orders already match.
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        // Stored under PLAYLIST_MODE in the shared preferences that getShuffleMode reads, so the
        // choice outlives the activity.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Starts SetRingtoneService for one track after checking, in order, that external storage is
     * mounted, a playlist exists, the position is valid, the track is not a live stream, and a
     * ringtone is not requested on a device without telephony; each failed check shows its own
     * toast.
     */
    private void setRingtone(int position, int type) {
        boolean isMounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (isMounted) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.trackType.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One Toast is reused, so quick repeated mode changes replace the shown text instead of
     * queueing several toasts; null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE makes this
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M there is no runtime check for writing system settings, so the answer is
     * always true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * A named preferences file, separate from the activity's own getPreferences file used for list
     * position; it holds the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev850235.app981650.AudioActivity", MODE_PRIVATE);
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            // SHUFFLE keeps the current drawable and only switches to the active tint; SEQUENTIAL
            // and any other mode restore the shuffle icon with the inactive tint.
            switch (mode) {
                case SHUFFLE:
                    imageButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the new mode directly, the playlist field is set, the indicator is redrawn
     * and the mode is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            // ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both with
            // the active tint; OFF and any other mode show the plain icon with the inactive tint.
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The stored name wins, defaulting to SEQUENTIAL when none is stored; the playlist, service or
     * SEQUENTIAL fallbacks are used only when no preferences object is returned. valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.shuffleMode;
            else if (audioService != null)
                return audioService.getShuffleMode();
            return Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, with OFF as the default when no mode is stored.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null)
                return playlist.repeatMode;
            else if (audioService != null)
                return audioService.getRepeatMode();
            return Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps the three RingtoneManager types to display names for toasts; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    /**
     * Dispatches control-bar clicks by view id; ids not matched here are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        int id = view.getId();
        if (id == R.id.play) {
            // Play sends the play action for the playlist's current index (0 without a playlist)
            // with player type 0, after handing this playlist to the service and resetting its
            // start position.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                startService(intent);
                String eventName = getEventName();
                String paramName = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service while it plays this playlist; otherwise
            // only the local current index moves and the rows are redrawn, without starting
            // playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle button toggles between SEQUENTIAL and SHUFFLE; any mode other than
            // SEQUENTIAL counts as on.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each step.
            Playlist.RepeatMode mode = getRepeatMode();
            switch (mode) {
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

    @Override
    public void onTrackClick(int position) {
        // Negative positions, which the adapter may report for rows without a position, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        String eventName = getEventName();
        String paramName = getActivityTitleForAnalytics();
    }

    /**
     * The group id of each item encodes the action and the item id encodes the track position,
     * which onContextItemSelected reads back. Groups 1 to 4 and 6 are added here;
     * onContextItemSelected also handles groups 11 to 19, which this method does not add itself.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a real item; a missing item still gets the
                // generic header and the sound and share entries.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            // The ringtone entry is shown only on devices with telephony, matching the check
            // setRingtone makes.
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
            if (item != null) {
                PlaylistAdapter.addTrackActions(menu, position, item, audioService,
                        isPlayingThisPlaylist() && playlist.isCurrentIndex(position), audioCacheService);
            }
        }
    }

    /**
     * The item id carries the track position; -1 hands the item to the base class. Groups 1 to 3
     * go through the permission steps, 4 shares, 6 fetches track info, 11 to 13 and 19 act on the
     * cache, 14 to 19 act on playback or stored progress, and unknown groups go to the base class.
     */
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // The write-settings permission is needed first; once it is held, the
                        // storage permission step follows and finally sets the sound.
                        if (canWriteSettings()) {
                            handleStoragePermission(1, position);
                        } else {
                            requestSettingsPermission(1, position);
                        }
                    }
                    // true is returned even when the action is disabled, so the menu event is
                    // consumed either way.
                    return true;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(2, position);
                        } else {
                            requestSettingsPermission(2, position);
                        }
                    }
                    return true;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            handleStoragePermission(3, position);
                        } else {
                            requestSettingsPermission(3, position);
                        }
                    }
                    return true;
                case 4:
                    if (shareMenuEnabled) {
                        String text = "";
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem trackItem = playlist.getItem(position);
                            if (trackItem != null) {
                                // The share text uses the same format as the now-playing text; an
                                // empty result falls back to the app name inside listening_to.
                                text = nowPlayingText(trackItem);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, AppTitleHelper.getAppName(this, appNameResId));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    return true;
                case 6:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            trackItem.trackType.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog of the
                            // progress dialog reads it to start the lookup.
                            gettingTrackInfoItem = trackItem;
                            showDialog(GET_TRACK_INFO_DIALOG);
                        }
                    }
                    return true;
                case 11:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            // A fresh request code from IdGenerator keeps this PendingIntent
                            // distinct from earlier ones, since getService with an equal intent
                            // and the same request code would return an existing PendingIntent
                            // whose extras are not replaced.
                            int requestCode = IdGenerator.next();
                            String title = trackItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev850235.app981650.audio.action.PLAY",
                                    null,
                                    this,
                                    AudioService.class);
                            // The play intent carries everything needed to start this track later:
                            // index, player type, playlist id, the manager's action prefix, the
                            // title and a PendingIntent for loading the saved playlist.
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio539983_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev850235.app981650.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio539983_PlaylistManager.createLoadIntent(this, DEFAULT_PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev850235.app981650.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            // Without a PendingIntent nothing is downloaded and an error toast is
                            // shown.
                            if (autoplayIntent == null) {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // A bound cache service is called directly; otherwise the download
                            // action is sent to the cache service with the uri, autoplay set and
                            // the PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(trackItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(intent);
                            }
                            // A started download breaks to the common tail, which returns true
                            // like the other cases.
                            break;
                        }
                    }
                    return true;
                case 12:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null && trackItem.isDownloadable() && !trackItem.trackType.isLiveStream()) {
                            if (audioCacheService != null) {
                                // Queues a download without autoplay, directly or through the
                                // download action with AUTOPLAY false.
                                audioCacheService.queueDownload(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", trackItem.uri);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            audioCacheService.cancelDownload(trackItem.uri);
                        }
                    }
                    return true;
                case 14:
                // Groups 14 and 15 both play the selected track.
                case 15:
                    playTrack(position);
                    break;
                case 16:
                    if (audioService != null) {
                        // Pause and stop act only when this playlist is in the service and the
                        // selected row is its current track.
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null) {
                        if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            Intent intent = new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass());
                            startService(intent);
                        }
                    }
                    return true;
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // Rewinding the current track of this playlist also seeks the service to
                        // 0; the stored progress for the uri is set to 0 in both cases when the
                        // cache service is bound, and rows are redrawn only if that happened.
                        boolean inUse = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (inUse) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                String uri = playlist.getUri(position);
                                audioCacheService.setItemProgress(uri, 0);
                                changed = true;
                            }
                        } else if (audioCacheService != null) {
                            String uri = playlist.getUri(position);
                            audioCacheService.setItemProgress(uri, 0);
                            changed = true;
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    return true;
                case 19:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            if (audioCacheService != null) {
                                // Deletion is sent as an intent when the cache service is not
                                // bound.
                                audioCacheService.deleteItem(trackItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev850235.app981650.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", trackItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
            String eventName = getEventName();
            String paramName = getActivityTitleForAnalytics();
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the options menu, pins the share action to the toolbar or removes it, keeps the
     * refresh item only when a refresh is possible, and starts refresh progress that was asked for
     * before the menu existed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem miShare = menu.findItem(R.id.share);
            if (miShare != null) {
                miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (miShare != null) {
                    miShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    miShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Returns through the base class's three-argument onCreateOptionsMenu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored shuffle and repeat modes each time the menu
     * is about to show.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem miShuffleMode = menu.findItem(R.id.shuffle_mode);
        if (miShuffleMode != null) {
            SubMenu subMenu = miShuffleMode.getSubMenu();
            if (subMenu != null) {
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                MenuItem mi = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
        if (miRepeat != null) {
            SubMenu subMenu = miRepeat.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem mi = subMenu.findItem(id);
                if (mi != null) {
                    mi.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles toolbar items; items left unprocessed, including the shuffle items and repeat items
     * chosen without a playlist, go on to the base class, whose result is returned.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.refresh:
                // The list position is saved before the expansion so the rebuilt list can scroll
                // back to it.
                savePlaylistState();
                expandPlaylist();
                String eventName = getEventName();
                String paramName = getActivityTitleForAnalytics();
                processed = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                processed = true;
                break;
            case R.id.share:
                String text = "";
                // Share prefers the service's current track, whichever playlist it belongs to,
                // adding its uri when it is a web uri; otherwise it uses the playlist's current
                // item, and an empty text falls back to the app name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = nowPlayingText(playlist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppTitleHelper.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                startActivity(intent);
                processed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            case R.id.goto_current_track:
                // This item always shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Request code 50 is the return from the write-settings screen: if writing is now allowed, the
     * pending request continues to the storage permission step; otherwise the pending request is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        handleStoragePermission(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the which argument; the
     * cancel listener covers dismissal by back or outside touch.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Stores the pending request, then asks for confirmation; OK opens the system write-settings
     * screen for this package with request code 50, while Cancel or dismissal clears the pending
     * request.
     */
    private void requestSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        Uri uri = Uri.parse("package:com.mivorio.dev850235.app981650");
                        intent.setData(uri);
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, clickListener, cancelListener);
    }

    /**
     * Stores the pending request and, without storage permission, requests it either directly or
     * after a rationale dialog, using the request type (1 to 3) as the request code so
     * onRequestPermissionsResult knows which sound to set. With permission already held the sound
     * is set at once and the pending request is cleared.
     */
    private void handleStoragePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio539983.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // request types 1, 2 and 3 map to ringtone, notification and alarm sounds
            switch (type) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the request types from handleStoragePermission; a first grant
     * result of PERMISSION_GRANTED sets that sound for the pending track. The pending request is
     * cleared for every code, granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * False for a null uri and for the uri of the last failed lookup; with lastBadUri null, any
     * non-null uri counts as new.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(lastBadUri);
    }

    /**
     * Creates each dialog once; showDialog reuses it until removeDialog is called, while
     * onPrepareDialog runs at every show.
     */
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case GET_TRACK_INFO_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new ProgressDialog.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the lookup and removes the dialog,
                        // so the next request creates a fresh one; a dialog with no running task
                        // is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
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

    /**
     * For TRACK_INFO_DIALOG fills the shown fields; for GET_TRACK_INFO_DIALOG starts the lookup
     * for gettingTrackInfoItem, so each show of the progress dialog begins a new lookup.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG: {
                // Fields are filled only while showingTrackInfo is set and the view exists;
                // otherwise the dialog keeps its previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String displayText = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            displayText = trackInfoTitle;
                        } else {
                            displayText = getString(R.string.track_has_no_title);
                        }
                        textView.setText(displayText);
                    }
                    // Each field below follows one rule: a non-empty value shows its heading,
                    // separator line and text, while a null or empty value hides all three.
                    View separator = null;
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    separator = trackInfoView.findViewById(R.id.artist_line);
                    TextView valueText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoArtist);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    separator = trackInfoView.findViewById(R.id.album_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoAlbum);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    separator = trackInfoView.findViewById(R.id.year_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoYear);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    separator = trackInfoView.findViewById(R.id.shoutcast_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoShoutcast);
                            valueText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    separator = trackInfoView.findViewById(R.id.description_line);
                    valueText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.VISIBLE);
                        }
                        if (valueText != null) {
                            valueText.setText(trackInfoDescription);
                            valueText.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied in a posted runnable so it runs
                            // after the description text has been laid out.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (separator != null) {
                            separator.setVisibility(View.GONE);
                        }
                        if (valueText != null) {
                            valueText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case GET_TRACK_INFO_DIALOG: {
                final AudioItem trackItem = gettingTrackInfoItem;
                if (trackItem != null) {
                    // A live stream is queried through Downloader only when its uri differs from
                    // lastBadUri; for that uri the dialog is shown right away with an empty
                    // result.
                    if (trackItem.trackType.isLiveStream()) {
                        if (isNewUri(trackItem.uri)) {
                            gettingTrackInfoItem = trackItem;
                            Downloader downloader = new Downloader(new Audio539983DownloadCallback(this, trackItem));
                            trackInfoTask = downloader;
                            downloader.execute(trackItem.uri);
                        } else {
                            showTrackInfo(trackItem, DownloadResult.empty());
                        }
                    } else {
                        gettingTrackInfoItem = trackItem;
                        TrackInfoListener listener = new Audio539983TrackInfoCallback(this, trackItem);
                        // Tracks are read either as app assets or as files, each with its own
                        // metadata task reporting to the same callback.
                        if (trackItem.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            try {
                                String trackPath = trackItem.uri;
                                String audioFolder = playlist != null ? playlist.audioFolder : null;
                                // The asset path is "folder/uri" when the playlist names a
                                // non-empty audio folder, for example folder "audio" and uri
                                // "a.mp3" give "audio/a.mp3"; otherwise the uri alone.
                                String assetPath = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + trackPath : trackPath;
                                metadataTask.execute(getAssets().openFd(assetPath));
                            } catch (IOException e) {
                                // On an open failure the lookup is dropped and the progress dialog
                                // is removed in a posted runnable, which runs after this
                                // preparation returns.
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            removeDialog(GET_TRACK_INFO_DIALOG);
                                            lastBadUri = null;
                                        }
                                    });
                                }
                            }
                        } else {
                            FileMetadataTask metadataTask = new FileMetadataTask(listener);
                            trackInfoTask = metadataTask;
                            metadataTask.execute(trackItem.uri);
                        }
                    }
                } else {
                    // Without a lookup item, as after a cancelled lookup, the progress dialog is
                    // removed in the same posted way and lastBadUri is reset.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(GET_TRACK_INFO_DIALOG);
                                lastBadUri = null;
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The pending lookup is over: its task and item are dropped.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    /**
     * A new lookup's fields open at the top of the dialog.
     */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * A track info dialog left from an earlier lookup is dropped, so the next show builds a fresh
     * one.
     */
    void prepareTrackInfoDialog() {
        removeDialog(TRACK_INFO_DIALOG);
    }

    /**
     * Ends a lookup: clears the task and item at once, then on the handler removes the progress
     * dialog, fills the track info fields from the item and the optional stream result, and shows
     * TRACK_INFO_DIALOG.
     */
    void showTrackInfo(final AudioItem item, final DownloadResult result) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(GET_TRACK_INFO_DIALOG);
                    // A null result, or one that is DownloadResult.empty() by reference, leaves
                    // only the item's title and description.
                    if (result != null && result != DownloadResult.empty()) {
                        String lineBreak = System.getProperty("line.separator");
                        // A non-empty song title from the stream goes below the item title after
                        // two line separators.
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineBreak + lineBreak + result.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // The stream block lists online or offline status, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = "";
                        trackInfoShoutcast += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
                        trackInfoShoutcast += lineBreak;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Artist, album and year are blanked, so onPrepareDialog hides those fields;
                    // only title, stream block and description remain.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // showingTrackInfo must be set before showDialog because onPrepareDialog fills
                    // the fields only while it is true.
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Gives the service the newly loaded or expanded playlist while keeping its active track: if
     * the service holds a playlist with the same identity but different contents, the current
     * track is carried over by index, item or uri and the service's playback state is copied. A
     * service playing a different playlist keeps it untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.ensureInitialized();
                // At the call sites playlist was just set to newPlaylist, so this compares the
                // service's playlist with the new one; equal contents skip the index carry-over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Carry the service's active track over to the new playlist
                    int activeTrackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if its item matches the service's
                    // current item; otherwise that item is searched in the new playlist, first as
                    // an item, then by uri. For example a service at index 3 whose current item
                    // now sits at 5 in the new playlist gives index 5.
                    if (activeTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(activeTrackIndex), audioService.getCurrentItem())) {
                        AudioItem activeTrackItem = audioService.getCurrentItem();
                        if (activeTrackItem != null) {
                            activeTrackIndex = newPlaylist.indexOf(activeTrackItem);
                            if (activeTrackIndex == -1) {
                                activeTrackIndex = newPlaylist.indexOfUri(activeTrackItem.uri);
                            }
                        } else {
                            activeTrackIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(activeTrackIndex)) {
                        newPlaylist.setCurrentIndex(activeTrackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // The service ends up with the new playlist and a start position of 0 whenever it had
            // no playlist or a matching one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Receives the playlist manager's results and installs the resulting playlist in this
     * activity, the list view and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // restarted is computed against the old playlist before it is replaced: false
                // without a service or when the service holds another playlist, true when it holds
                // none or the same one.
                boolean restarted = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restarted = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The result is read from the manager's static current playlist; the stored
                // shuffle and repeat modes overwrite whatever the loaded file held.
                Playlist newPlaylist = Audio539983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The freshly loaded playlist is saved back through the manager.
                    savePlaylist();
                    if (restarted) {
                        // When restarted, the service gets this playlist again after
                        // syncServicePlaylist, with its start position reset.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    refreshPlaybackState();
                    // A paused service on this playlist restarts the blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old saved playlist leads to a fresh expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED except that the expanded playlist is not saved
                // here, since the expansion asked the manager to save it, and playback state is
                // not refreshed.
                boolean restarted = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
                    restarted = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio539983_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (restarted) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Progress is hidden even when no playlist came back.
                hideRefreshProgress();
            } else if ("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.Audio539983.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus; only ERROR_EXPANDING changes the screen, by hiding refresh
                    // progress.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result and error
     * broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Brings the cache state of the playlist items in line with the
     * audio cache service and the track currently being played.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set before execute; the background pass reads the activity's playlist and both service
         * references through it.
         */
        Audio539983 activity;

        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the pass changed some cache state and the task was not
         * cancelled in the meantime.
         */
        protected final void onPostExecute(Object result) {
            Boolean listUpdated = (Boolean) result;
            if (!isCancelled() && listUpdated) {
                if (activity.playlistView != null) {
                    RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        /**
         * Walks every playlist item tracked by the cache service: cached flags are cleared when
         * the file is gone, DOWNLOADED entries become cached or NONE depending on the file, queued
         * downloads are requeued when auto download is on, and stale playing states become
         * STOPPED. With the audio service held, the current item is then marked STREAMING, PLAYING
         * or PAUSED. Returns whether anything was changed.
         */
        protected final Object doInBackground(Object[] params) {
            boolean listUpdated = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // With the cache disabled no file counts as present, so every cached entry loses
                // its flag and every DOWNLOADED entry becomes NONE.
                boolean saveCache = CachePolicy.isCacheEnabled();
                boolean autoDownloadEnabled = CachePolicy.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays a different playlist, an empty item is used as the
                    // current item. Because isServicePlaylist is false, no playing or paused state
                    // is written below.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    listUpdated = false;
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            // stop early; the result gathered so far is still returned
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // isCurrent compares against the service's current item, or against an
                            // empty item when another playlist is playing.
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (saveCache) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            if (localFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    // The flag is cleared when the file name is empty or the file
                                    // no longer exists at the path the cache service gives.
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (saveCache) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            if (localFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (isCached)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    listUpdated = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are requeued only when auto download is on and the
                                // item is downloadable and not a live stream.
                                if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.trackType.isLiveStream()) {
                                        activity.audioCacheService.queueDownload(item.uri);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING state on any item other than the
                                    // service's current one of this playlist is stale and becomes
                                    // STOPPED.
                                    if (!isServicePlaylist || !isCurrent) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        listUpdated = true;
                                    }
                                }
                            }
                            // Only the current item of this playlist gets a live state: STREAMING
                            // or PLAYING while the service plays, PAUSED while it is paused, and
                            // nothing when it is stopped.
                            if (isServicePlaylist) {
                                if (isCurrent) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                            listUpdated = true;
                                        } else {
                                            activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                            listUpdated = true;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                        listUpdated = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playing states are left
                    // as they are.
                    int listSize = activity.playlist.size();
                    listUpdated = false;
                    for (int i = 0; i < listSize; i++) {
                        if (isCancelled()) {
                            // stop early; the result gathered so far is still returned
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    boolean isCached = false;
                                    if (saveCache) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            if (localFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (!isCached) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        listUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean isCached = false;
                                    if (saveCache) {
                                        if (cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                            File localFile = new File(activity.audioCacheService.getCachedFilePath(cacheItem.fileName));
                                            if (localFile.exists()) {
                                                isCached = true;
                                            }
                                        }
                                    }
                                    if (isCached)
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    else
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    listUpdated = true;
                                }
                            }
                        }
                    }
                }
            }
            return new Boolean(listUpdated);
        }
    }

    /**
     * Updates the control bar from the audio service's broadcasts, dropping every broadcast while
     * the service plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.mivorio.dev850235.app981650.broadcast.STATE_CHANGED".equals(action)) {
                String playbackState = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev850235.app981650.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException when the STATE extra names no
                // PlaybackState.
                switch (AudioService.PlaybackState.valueOf(playbackState)) {
                    // Preparing shows the new title and the pause button, stops any blink and
                    // resets progress to zero.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                    }
                    break;
                    case Stopped: {
                        // onStop() clears the seek bar reference
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        // The title is blanked on stop unless it already shows no_track.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Playing: {
                        // Playing refreshes the whole bar, which also restarts the once-a-second
                        // progress loop.
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);
                        startTitleBlink();
                    }
                    break;
                    case Paused: {
                        // Paused shows the play button and makes the current-time view blink.
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                    break;
                }
                // Rows are redrawn after every state change so the playing mark follows the
                // service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev850235.app981650.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are dropped while no seek bar is cached, as after onStop.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev850235.app981650.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev850235.app981650.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text shows no_track; while the service is stopped a new
                // text is blanked instead, unless the title already shows no_track. For example a
                // stop followed by a text update leaves the title empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlaying = "";
                        }
                    }
                }
                setTrackTitle(nowPlaying);
            } else if ("com.mivorio.dev850235.app981650.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev850235.app981650.broadcast.ERROR".equals(action)) {
                // A non-null error message from the service replaces the title.
                String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Moves the seek bar and time label to the service position once a second and reposts itself
     * only while the service is playing; a missing service or seek bar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int seekPosition = audioService.getCurrentPosition();
            // A position of -1 is passed to the seek bar unchanged, which clamps it to its
            // minimum, and the label shows "0:00".
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

}
