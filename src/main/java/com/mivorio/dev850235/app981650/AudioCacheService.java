/*
 * A bound and started Android service that keeps the in-memory audio cache map for one selected
 * cache file and drives four worker services (FileDownloader, AudioCacheSaver, AudioCacheLoader,
 * AudioCacheUpdater) with intents. It listens for their local broadcasts and turns them into its
 * own AudioCache broadcasts. Callers reach it through the AudioCacheApi methods or the actions
 * handled by onStartCommand. Every status change on the current map goes through statusListener,
 * which stamps lastChangeTime; a save is due while that time is later than lastSaveTime, and the
 * map is handed to the saver through the static audioCacheMaps registry keyed by file name.
 * Downloads counted in pendingDownloads keep the service in the foreground with a progress
 * notification until the count falls back to zero.
 */
package com.mivorio.dev850235.app981650;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheApi by delegating item lookups and updates to the current map, and it
 * returns neutral defaults once onDestroy has cleared that map.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    // Cache maps keyed by cache file name.
    private static Map<String, AudioCacheMap> audioCacheMaps;
    /**
     * Assigned in onCreate, and every broadcast and receiver registration goes through it, so the
     * broadcast helpers can only be used after onCreate.
     */
    LocalBroadcastManager localBroadcaster;
    /**
     * The map for currentFilename. It is null after onDestroy, which is why each API method checks
     * it before use.
     */
    AudioCacheMap cache;
    /**
     * Starts empty, meaning no file has been chosen yet. Download intents carry this name so that
     * results can be matched back to the file that was current when the download was started.
     */
    private String currentFilename = "";
    /**
     * When this is non-empty, the saver receiver starts loading it after a save finishes, is
     * cancelled or fails. It is cleared whenever loading of that same name begins.
     */
    private String nextFilename = "";
    /**
     * Name of the file whose save is in progress, or empty when no save is running. A second save
     * for the same name is skipped, and saver results for any other name are ignored.
     */
    private String savingFilename;
    /**
     * Name of the file whose plain load is in progress, or empty when none is. startLoading skips
     * a request for this same name, and loader cancel and error results for other names are
     * ignored.
     */
    private String loadingFilename;
    private NotificationManager notificationManager;
    /**
     * Created lazily and then reused, so settings from earlier calls, such as the progress values,
     * carry over into later notifications.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * When set, this listener receives each status change after the STATUS_CHANGE broadcast has
     * been sent.
     */
    private ItemStatusListener listener;
    /**
     * The four receivers are registered in onCreate and unregistered and nulled in onDestroy. A
     * null value means the receiver is not registered.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Wall-clock time at which the saver last reported success for the file being saved. Failed or
     * cancelled saves leave it unchanged.
     */
    private long lastSaveTime;
    /**
     * Set on every item status change and after each load or merge. hasUnsavedChanges compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * URIs whose downloads were started here or reported as downloading. The field is set back to
     * null, rather than kept as an empty set, once the last URI is removed.
     */
    private Set<String> queuedFiles;
    /**
     * Count of downloads started by startDownload. Each downloader or updater result that ends a
     * pending download lowers it, clamped at zero, and reaching zero saves the cache and leaves
     * the foreground.
     */
    private int pendingDownloads;
    /**
     * Attached to every map this service adopts, so that file deletions done by a map become
     * DELETED or ERROR broadcasts from this service.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener(){
        @Override
        public final void onFileDeleted(String uri, String path, boolean success) {
            if (success) {
                broadcastDeleted(uri, path);
            } else {
                // The message is built from a string resource with the failing path inserted into
                // it.
                broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Field initializers run before this body, so cacheListener is already non-null when it is
     * passed here. statusListener is attached later, in onCreate.
     */
    public AudioCacheService() {
        super();
        cache = new AudioCacheMap(cacheListener);
    }

    /**
     * Null or empty names are ignored. A non-null map is stored under the name and replaces any
     * earlier entry, while a null map removes the entry, so this single method both publishes and
     * withdraws maps.
     */
    public static void putCacheMap(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (audioCacheMaps == null) {
                audioCacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
            }
            if (audioCacheMaps != null) {
                if (audioCache != null) {
                    audioCacheMaps.put(filename, audioCache);
                } else {
                    audioCacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before anything has been registered, or when no map
     * is stored under the name.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap audioCache = null;
        if (filename != null && filename.length() > 0 && audioCacheMaps != null) {
            audioCache = audioCacheMaps.get(filename);
        }
        return audioCache;
    }

    /**
     * Saves the current map under currentFilename only if a status change happened after the last
     * confirmed save. startSaving does nothing when currentFilename is still empty.
     */
    private void saveIfModified() {
        if (hasUnsavedChanges()) {
            System.currentTimeMillis();
            startSaving(currentFilename, cache);
        }
    }

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Each missing file gets its own "notfound_" key, which loadIfNotMissing reads back.
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    // apply writes to disk in the background but updates the in-memory preferences
                    // at once, so an immediate loadIfNotMissing call already sees the flag.
                    editor.apply();
                }
            }
        }
    }

    /**
     * Does nothing for an empty name, a null map, or a name that is already being saved. Example:
     * while "a" is saving, a second call for "a" is skipped, but a call for "b" starts another
     * saver and makes savingFilename "b", so the later SAVED result for "a" no longer matches and
     * is ignored.
     */
    private void startSaving(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0 && audioCache != null) {
            if (!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The intent carries only the name, so the map is published in the static registry
                // under that name before the saver starts.
                putCacheMap(filename, audioCache);
                intent.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
                savingFilename = filename;
                // ContextCompat uses startForegroundService on API 26 and later and plain
                // startService below that.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * If the registry has no map for the name, a fresh empty map becomes current, is registered
     * and a load is started. Otherwise the registered map is adopted with this service's listeners
     * and, when mergeAndSwap is set, absorbs the previous current map first. Example: items
     * gathered before any file was chosen are merged into the registered map of the first file
     * selected.
     */
    private void setCurrentFile(String filename, boolean mergeAndSwap) {
        AudioCacheMap audioCache = getCacheMap(filename);
        if (audioCache == null) {
            cache = new AudioCacheMap(cacheListener);
            cache.statusListener = statusListener;
            // The map is registered before loading starts, so the loader result for this name
            // finds an entry to adopt.
            AudioCacheService.putCacheMap(filename, cache);
            startLoading(filename);
        } else {
            audioCache.deleteListener = cacheListener;
            audioCache.statusListener = statusListener;
            if (mergeAndSwap) {
                if (cache != null && audioCache != cache) {
                    audioCache.merge(cache);
                }
            }
            cache = audioCache;
        }
        // Updated only after cache has been replaced, so a downloader result is never matched
        // against the new name while the old map is still current.
        currentFilename = filename;
    }

    /**
     * Both times start at zero, so a fresh service reports no unsaved changes until some status
     * changes.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            // The channel id "audio_cache" matches the channel created in onCreate on API 26 and
            // later.
            notificationBuilder =
                    new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                        .setContentTitle(getString(R.string.status_downloading))
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .setTicker("")
                        .setOnlyAlertOnce(true)
                        .setOngoing(true)
                        .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Always saves the current map, whatever file name is passed in.
     */
    private void saveCache(String filename) {
        startSaving(filename, cache);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no message, for failures that are not
     * tied to any item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastErrorFor(String uri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FILE", uri);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new ServiceBinder that wraps this service instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating a channel again with the same id
        // does not replace the settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor already built a map. It is replaced only if it is null or is
        // AudioCacheMap.EMPTY, and any other map is kept.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(cacheListener);
        }
        // Attaching the listener here means status changes made before onCreate are not broadcast.
        cache.statusListener = statusListener;

        // Each null check stops a second registration of the same receiver. The filters list
        // exactly the worker actions that the receiver below tests for.
        if (null == downloaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev850235.app981650.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev850235.app981650.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app981650.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new AudioCacheService.FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                localBroadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (null == saverReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheService.AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                localBroadcaster.registerReceiver(saverReceiver, filter);
                // Reset to empty so that no saver result matches until a save actually begins.
                savingFilename = "";
            }
        }

        if (null == loaderReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheService.AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                localBroadcaster.registerReceiver(loaderReceiver, filter);
                // Reset to empty so that the first startLoading call for any name goes ahead.
                loadingFilename = "";
            }
        }

        if (null == updaterReceiver) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver) {
                localBroadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so that no worker result reaches a map that is about to be
     * detached. The pending save runs while cache is still set, because startSaving reads it.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfModified();
        // The map may still be held in the static registry after this service ends, so its
        // listeners are cleared to stop callbacks into this dead service.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and unknown actions are ignored. START_NOT_STICKY means the
     * system does not recreate the service after killing it unless start intents are still
     * pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.START")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
            // When the FILENAME extra is missing or empty, the current file is used. If both are
            // empty, saveCache passes an empty name and startSaving does nothing.
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request always saves.
            boolean modifiedOnly = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.ONLY_IF_CHANGED", false);
            if (!modifiedOnly || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // Goes through startLoading, so a load of the name that is already loading is not
            // started twice.
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.SET_ITEM")) {
            // Do nothing.
        } else if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.DOWNLOAD")) {
            String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT");
            // The AUTOPLAY_INTENT extra may be absent. startDownload then broadcasts and queues
            // without playing anything.
            startDownload(uri, overwrite, autoPlay, pendingIntent);
        } else if (action.equals("com.mivorio.dev850235.app981650.AudioCache.action.DELETE")) {
            final String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
            deleteItem(uri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind for clients that bind again later.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Progress and the downloaded flag are stored only in the current map and are dropped silently
     * once onDestroy has run.
     */
    @Override
    public final void setItemProgress(String uri, int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemFlag(String uri, boolean present) {
        if (cache != null) {
            cache.setDownloaded(uri, present);
        }
    }

    /**
     * Returns true when the URI is already pending, is already cached with its file on disk, or a
     * new download was started. It returns false when there is no map, the URI is empty, or
     * storage is not writable. A cached entry whose file has vanished falls through and is
     * downloaded again.
     */
    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {
        // This early return means repeat requests never start a second downloader or raise
        // pendingDownloads again for the same URI.
        if (isDownloadPending(uri)) {
            return true;
        }
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                // With overwrite set, the cached copy is ignored and a fresh download is started.
                if (!overwrite && cache.isCached(uri)) {
                    String path = cache.getFilePath(uri);
                    File f = new File(path);
                    if (f.exists()) {
                        cache.setStatus(uri, CacheItem.CacheState.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", uri);
                        intent.putExtra("com.mivorio.dev850235.app981650.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(intent);
                        // Download and play of a track already in the cache plays it at once.
                        if (autoPlay && autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                        return true;
                    }
                }
                // When storage is not writable nothing is queued and the method returns false,
                // even if the item has status QUEUED from an earlier call.
                if (CachePolicy.isStorageWritable()) {
                    cache.setStatus(uri, CacheItem.CacheState.QUEUED);
                    File dir = new File(cache.getDirectory());
                    dir.mkdirs();
                    // The generated name is stored first, so that getFilePath below returns the
                    // path for the new name.
                    String filename = cache.generateFilename(uri);
                    cache.setFilename(uri, filename);
                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", uri);
                    service.putExtra("com.mivorio.dev850235.app981650.extra.TO_PATH", cache.getFilePath(uri));
                    service.putExtra("com.mivorio.dev850235.app981650.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", autoPlay);
                    // Tags the download with the file that is current now. The receiver compares
                    // this tag with currentFilename when the result arrives to decide which map
                    // the result belongs to.
                    service.putExtra("com.mivorio.dev850235.app981650.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    service.putExtra("com.mivorio.dev850235.app981650.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoPlayIntent != null) {
                        service.putExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    }
                    service.putExtra("com.mivorio.dev850235.app981650.extra.OVERWRITE", false);
                    // The downloader receives text/html as a type to reject for this audio
                    // request.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    service.putStringArrayListExtra("com.mivorio.dev850235.app981650.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    // Only a started download is counted and shown, so every count is lowered
                    // again by the downloader's result. The builder is shared, so settings from
                    // earlier progress updates persist; only the content text is cleared here.
                    Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build()
                        ;
                    ++pendingDownloads;
                    // Uses the same notification id that the PROGRESS handler later updates, so
                    // progress replaces this notification instead of adding a second one.
                    startForeground(R.id.audio_download_notification, notification);
                    startService(service);
                    // Marked as queued after the downloader has been started. Example:
                    // queueDownload("u") twice in a row queues once, and the second call returns
                    // true at the pending check.
                    addToQueued(uri);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * filename must be non-null. Nothing changes for an empty or already current name. When a file
     * was current, its map is registered and saved before the switch and then dropped without a
     * merge. When none was current, the in-memory map is merged into the newly selected file's
     * map.
     */
    @Override
    public final void switchFile(String filename) {
        if (filename.length() > 0) {
            if (cache != null) {
                if (filename.equals(currentFilename)) {
                    return;
                }
                if (currentFilename != null && currentFilename.length() > 0) {
                    putCacheMap(currentFilename, cache);
                    // This runs before setCurrentFile replaces cache, because saveCache saves
                    // whatever map is current at the moment of the call.
                    saveCache(currentFilename);
                } else {
                    setCurrentFile(filename, true);
                    return;
                }
            }
            // Also reached when cache is null after onDestroy, in which case a map is fetched or
            // created for the name without any merge.
            setCurrentFile(filename, false);
        }
    }

    /**
     * Requests a merge load of another cache file unless the file is the current one or was
     * earlier marked missing. The LOADED result with MERGE_AND_DELETE is handled in
     * AudioCacheLoaderReceiver, which folds the file into the current map and deletes it.
     */
    @Override
    public final void loadIfNotMissing(String filename) {
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (preferences != null) {
                    // Reads the per-file flag written by markNotFound. Names that were never
                    // marked default to false, so they are loaded.
                    notFound = preferences.getBoolean("notfound_" + filename, false);
                }
                if (!notFound) {
                    if (!filename.equals(currentFilename)) {
                        Intent service = new Intent(this, AudioCacheLoader.class);
                        service.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
                        // MERGE_AND_DELETE makes the loader receiver take the merge branch, and it
                        // makes missing-file results mark the name instead of broadcasting an
                        // error.
                        service.putExtra("com.mivorio.dev850235.app981650.extra.MERGE_AND_DELETE", true);
                        startService(service);
                    }
                }
            }
        }
    }

    /**
     * The same as startDownload with no overwrite, no autoplay and no intent, so an item that is
     * already cached returns true at once.
     */
    @Override
    public final boolean queueDownload(String uri) {
        return startDownload(uri, false, false, null);
    }

    /**
     * Only items that are QUEUED or DOWNLOADING get a cancel request. The queue and counter
     * bookkeeping happens later, when the downloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                CacheItem.CacheState status = cache.getStatus(uri);
                if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                    Intent intent = new Intent("com.mivorio.dev850235.app981650.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", uri);
                    intent.putExtra("com.mivorio.dev850235.app981650.extra.TIMESTAMP", System.currentTimeMillis());
                    intent.putExtra("com.mivorio.dev850235.app981650.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Returns true whenever the item is cached, even if its path is empty or the deletion later
     * fails. The actual result arrives asynchronously as a DELETED or ERROR broadcast from the
     * callback.
     */
    @Override
    public final boolean deleteItem(final String uri) {
        if (cache != null) {
            if (uri != null && uri.length() > 0) {
                if (CachePolicy.isStorageWritable()) {
                    if (cache.isCached(uri)) {
                        final String path = cache.getFilePath(uri);
                        if (path != null && path.length() > 0) {
                            File file = new File(path);
                            if (file.exists()) {
                                // The callback changes the map only after the delete task reports
                                // back, so until then the item still reads as cached.
                                FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                    @Override
                                    public final void onResult(boolean success) {
                                        if (success) {
                                            cache.setDownloaded(uri, false);
                                            cache.setStatus(uri, CacheItem.CacheState.READY);
                                            broadcastDeleted(uri, path);
                                        } else {
                                            broadcastErrorFor(uri, getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                task.execute(path);
                            } else {
                                // The file is already gone, so the entry is just reset and no
                                // DELETED broadcast is sent.
                                cache.setDownloaded(uri, false);
                                cache.setStatus(uri, CacheItem.CacheState.READY);
                            }
                        }
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * After onDestroy this returns CacheItem.empty() instead of null, so callers need no null
     * check.
     */
    @Override
    public final CacheItem getItem(String uri) {
        if (cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    @Override
    public final boolean isTracked(String uri) {
        if (cache != null) {
            return cache.isTracked(uri);
        }
        return false;
    }

    @Override
    public final boolean isCached(String uri) {
        if (cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    @Override
    public final String getFilePath(String uri) {
        if (cache != null) {
            return cache.getFilePath(uri);
        }
        // Returns an empty string, not null, once the cache is gone.
        return "";
    }

    /**
     * The full path of a file name in the cache directory, for a CacheItem's fileName.
     */
    public final String getCachedFilePath(String fileName) {
        // The name is resolved against the directory of the current map, and an empty string is
        // returned once the cache is gone.
        if (cache != null) {
            return new File(cache.getDirectory(), fileName).getPath();
        }
        return "";
    }

    @Override
    public final void setItemStatus(final String uri, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(uri, status);
        }
    }

    /**
     * Returns false for a null URI or while nothing is queued, since queuedFiles is null in that
     * case.
     */
    final boolean isDownloadPending(String uri) {
        if (queuedFiles != null && uri != null) {
            return queuedFiles.contains(uri);
        } else {
            return false;
        }
    }
    /**
     * The set is created on first use. Adding a URI that is already present changes nothing.
     */
    private void addToQueued(String uri) {
        if (queuedFiles == null) {
            queuedFiles = new ArraySet<String>();
        }
        queuedFiles.add(uri);
    }
    /**
     * DOWNLOADED and DELETED broadcasts both carry the source URI and the local path, under the
     * same extra names that the downloader uses.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }
    /**
     * Skips empty names and the name already loading, so repeated requests start only one loader.
     * Clearing nextFilename afterwards stops the saver receiver from starting the same load again.
     */
    final void startLoading(String filename) {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFilename)) {
                Intent service = new Intent(this, AudioCacheLoader.class);
                service.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
                loadingFilename = filename;
                startService(service);
                if (filename.equals(nextFilename)) {
                    nextFilename = "";
                }
            }
        }
    }
    /**
     * LOADED and CANCELLED broadcasts carry only the cache file name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Each change on the current map marks the cache unsaved, broadcasts the state by its enum
     * name along with the URI, and then forwards the change to the optional listener.
     */
    private ItemStatusListener statusListener = new ItemStatusListener() {
        @Override
        public final void onStatusChanged(String uri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            LocalBroadcastManager localBroadcaster = AudioCacheService.this.localBroadcaster;
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.mivorio.dev850235.app981650.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev850235.app981650.extra.FILE", uri);
            localBroadcaster.sendBroadcast(intent);
            ItemStatusListener listener = AudioCacheService.this.listener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    };

    /**
     * A result counts against the current map when its download was tagged with the current file
     * or when the current map already tracks the URI. Example: a download tagged "a" that finishes
     * while "b" is current is handled here only if b's map tracks its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.AUDIO_CACHE_FILENAME");
            // A missing tag never matches, so such results rely on the isTracked check alone.
            boolean isCurrentFile = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);
            if ("com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.TO_PATH");
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADING);
                        // Adding the URI makes later startDownload calls for it return early, even
                        // when the download was started elsewhere. pendingDownloads is not raised
                        // here.
                        addToQueued(uri);
                        Intent localIntent = new Intent();
                        localIntent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.DOWNLOADING");
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        localIntent.putExtra("com.mivorio.dev850235.app981650.extra.FROM_URI", uri);
                        localIntent.putExtra("com.mivorio.dev850235.app981650.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(localIntent);
                    }
                }
            }
            // This starts a new if chain. A DOWNLOADING action matches none of its branches, so it
            // falls through them harmlessly.
            if ("com.mivorio.dev850235.app981650.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.TO_PATH");
                        // The downloaded flag is set before the status change, so status listeners
                        // already see the item as present.
                        cache.setDownloaded(uri, true);
                        cache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);
                        if (intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // Worked out before the URI leaves the queue, because afterwards
                        // isDownloadPending would return false and the counter would not be
                        // lowered.
                        boolean stopping = isCurrentFile || isDownloadPending(uri);
                        if (queuedFiles != null) {
                            queuedFiles.remove(uri);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: two downloads started give a count of 2. The first result
                        // lowers it to 1, and the second lowers it to 0, which saves the modified
                        // cache and removes the foreground notification.
                        if (stopping) {
                            --pendingDownloads;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                    // This sits outside the tracked check, so it runs for every download tagged
                    // with another file or with no tag, but the inner checks require a non-empty
                    // tag. The result is then recorded by the updater service into that file.
                    if (!isCurrentFile) {
                        // The download belongs to another cache file; let the updater record it there.
                        String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.TO_PATH");
                        if (audioCacheFilename != null && audioCacheFilename.length() > 0) {
                            if (uri != null && uri.length() > 0) {
                                if (path != null && path.length() > 0) {
                                    Intent service = new Intent("com.mivorio.dev850235.app981650.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every downloader extra, such as AUTOPLAY and its
                                        // intent, before the explicit extras below set the cache
                                        // file name, key and path.
                                        service.putExtras(intent.getExtras());
                                    }
                                    service.putExtra("com.mivorio.dev850235.app981650.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                                    service.putExtra("com.mivorio.dev850235.app981650.extra.KEY", uri);
                                    service.putExtra("com.mivorio.dev850235.app981650.extra.PATH", path);
                                    ContextCompat.startForegroundService(AudioCacheService.this, service);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        long progressBytes = intent.getLongExtra("com.mivorio.dev850235.app981650.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.mivorio.dev850235.app981650.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.TO_PATH");
                        String filename = "";
                        // Shows only the last path segment. Example: "/data/x/abc.mp3" gives
                        // "abc.mp3". When there is no slash, a backslash is tried, and if neither
                        // is found the whole path is shown.
                        if (path != null) {
                            filename = path;
                            int pos = filename.lastIndexOf('/');
                            if (pos < 0) {
                                pos = filename.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                filename = filename.substring(pos + 1);
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)totalBytes, (int)progressBytes, false)
                                .build();
                        // Uses the same id as startForeground, so this replaces the foreground
                        // notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        // Worked out before the status change. Only a pending or current-file
                        // download lowers the counter and leaves the queue.
                        boolean stopping = isCurrentFile || isDownloadPending(uri);
                        cache.setStatus(uri, CacheItem.CacheState.CANCELLED);
                        if (stopping) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(uri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            --pendingDownloads;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentFile || cache.isTracked(uri)) {
                        boolean stopping = isCurrentFile || isDownloadPending(uri);
                        cache.setStatus(uri, CacheItem.CacheState.ERROR);
                        String errorMessage = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.ERROR_MESSAGE");
                        // Passes on the downloader's message when there is one. Otherwise a
                        // generic error with an empty FILE extra is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(uri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        if (stopping) {
                            if (queuedFiles != null) {
                                queuedFiles.remove(uri);
                                if (queuedFiles.isEmpty()) {
                                    queuedFiles = null;
                                }
                            }
                            --pendingDownloads;
                            if (pendingDownloads <= 0) {
                                pendingDownloads = 0;
                                saveIfModified();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Results for any name other than savingFilename are ignored. Every matching outcome clears
     * savingFilename and starts a waiting nextFilename load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a successful save moves lastSaveTime forward. After a cancel or an
                    // error the changes still count as unsaved, so the next saveIfModified tries
                    // again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent localIntent = new Intent();
                    localIntent.setAction("com.mivorio.dev850235.app981650.AudioCache.broadcast.SAVED");
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra("com.mivorio.dev850235.app981650.extra.FILENAME", filename);
                    localBroadcaster.sendBroadcast(localIntent);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoading(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }

    /**
     * A LOADED result either replaces the current map for a plain load or, when MERGE_AND_DELETE
     * is set, folds another file into the current map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                if (filename == null || filename.length() <= 0) {
                    return;
                }
                // Set only by loadIfNotMissing requests. Plain loads from startLoading leave it
                // false.
                boolean mergeOnly = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.MERGE_AND_DELETE", false);
                if (mergeOnly) {
                    // The current file is never merged into itself.
                    if (filename == null || filename.length() <= 0 || filename.equals(currentFilename)) {
                        return;
                    }
                    // The loaded contents are looked up in the registry under their own name, and
                    // nothing happens when no entry exists.
                    AudioCacheMap mergeMap = getCacheMap(filename);
                    if (mergeMap == null) {
                        return;
                    }
                    if (mergeMap != null) {
                        mergeMap.deleteListener = cacheListener;
                        mergeMap.statusListener = statusListener;
                        // The loaded map absorbs the current map and takes its place, and it is
                        // registered under the current file's name, so the next save writes the
                        // merged contents there.
                        if (mergeMap != cache && cache != null) {
                            mergeMap.merge(cache);
                        }
                        cache = mergeMap;
                        putCacheMap(currentFilename, cache);
                    }
                    // getFileStreamPath resolves the name inside the app's private files
                    // directory. The merged source file is deleted and the task result is ignored.
                    File file = getFileStreamPath(filename);
                    final String path = file.getAbsolutePath();
                    if (file.exists()) {
                        FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public final void onResult(boolean success) {
                            }
                        });
                        task.execute(path);
                    }
                    // Marking the name stops loadIfNotMissing from requesting it again, and the
                    // registry entry is dropped because its contents now live under
                    // currentFilename.
                    markNotFound(AudioCacheService.this, filename);
                    if (filename != null && filename.length() > 0) {
                        if (audioCacheMaps != null) {
                            audioCacheMaps.remove(filename);
                        }
                    }
                    // Marks the merged map as unsaved, so a later saveIfModified writes it.
                    lastChangeTime = System.currentTimeMillis();
                    broadcastLoaded(filename);
                } else {
                    // Plain loads of a file that is no longer current are ignored. For the current
                    // file, setCurrentFile adopts whatever map is registered under the name and
                    // merges the in-memory map into it when the two differ.
                    if (filename != null && filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(nextFilename)) {
                            nextFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.MERGE_AND_DELETE", false);
                // Errors in merge requests are silent. Errors in plain loads are reported only for
                // the file currently being loaded.
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of SET_DOWNLOADED requests sent for downloads that belong to other cache
     * files, and ends their pending count just as the downloader receiver does.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.PATH");
                    boolean autoPlay = intent.getBooleanExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY", false);
                    // The autoplay request is honoured here, after the other file has recorded the
                    // download.
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev850235.app981650.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // When isDownloadPending returns true, queuedFiles is known to be non-null.
                    if (isDownloadPending(key)) {
                        queuedFiles.remove(key);
                        if (queuedFiles.isEmpty()) {
                            queuedFiles = null;
                        }
                        broadcastDownloaded(key, path);
                        --pendingDownloads;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    } else {
                        // Even a download this service never counted is announced as DOWNLOADED.
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.KEY");
                if (key != null && key.length() > 0) {
                    // Cancelled and failed updates broadcast nothing. They only end the pending
                    // count for URIs that this service queued.
                    if (isDownloadPending(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        --pendingDownloads;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev850235.app981650.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev850235.app981650.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isDownloadPending(key)) {
                        if (queuedFiles != null) {
                            queuedFiles.remove(key);
                            if (queuedFiles.isEmpty()) {
                                queuedFiles = null;
                            }
                        }
                        --pendingDownloads;
                        if (pendingDownloads <= 0) {
                            pendingDownloads = 0;
                            saveIfModified();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
}
