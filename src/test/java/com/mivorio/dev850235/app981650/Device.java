/*
 * Stands in for the device in integration tests, to be built before a screen opens and closed
 * after each test. One map holds a single instance of each service. The bind registrations in the
 * constructor and the starts replayed by run() both use that map, so binding and starting reach
 * the same object. run() repeats passes over the main looper, the pending service starts, each
 * IntentService's looper and the AsyncTask serial executor. It stops only after a pass that finds
 * nothing new, then destroys the started services that stopped themselves. Screens are opened
 * through controller() so close() can end them, and the static helpers read rows, menus and
 * dialogs after laying the window out 480 pixels wide.
 */
package com.mivorio.dev850235.app981650;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;

import webhost.StaticWebServer;

/**
 * The host's part, for the start harness and the screen tests: what a device gives the app when
 * Robolectric is its host. External storage is mounted and the app may not yet change system
 * settings, as after an install; the loopback web server from stubs/ stands in for the remote hosts;
 * every source a MediaPlayer is given plays for ten seconds; the metadata retriever finds tags in
 * the bundled chimes and the bells; and the services the app starts and binds run as Android runs
 * them: one instance a service, an IntentService's requests on its worker thread, and a started
 * service that stopped itself is destroyed.
 */
final class Device {
    /**
     * Prefix of the app's action names, e.g. P + "audio.action.START".
     */
    static final String P = "com.mivorio.dev850235.app981650.";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Insertion order is creation order, so close() destroys services in the order they were
     * created.
     */
    private final Map<Class<?>, Service> services = new LinkedHashMap<>();
    /**
     * The latest start id each started service was given, compared in run() with the id it passed
     * to stopSelf.
     */
    private final Map<Service, Integer> lastStartIds = new LinkedHashMap<>();
    /**
     * One counter shared by all services, so start ids only grow and are never reused.
     */
    private int startId;
    private final HttpServer server;
    /**
     * Every screen opened, kept so close() can end the ones still alive.
     */
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();

    Device() throws IOException {
        server = StaticWebServer.start(new File(StaticWebServer.DEFAULT_ROOT), null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A fresh install has no answer to the settings permission, so the mode starts as
        // MODE_DEFAULT.
        allowWriteSettings(false);
        // Ten seconds per source and no preparation delay, so tracks keep playing through a test
        // unless it advances the clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The app reads only its bundled chimes through a file descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> "bundled chime");
        tag(DataSource.toDataSource("bundled chime"), "Chimes", "Generated Tones", "2026");
        // Tags each file the loopback server offers under files/; the directory must exist, or
        // list() returns null.
        for (String name : new File(StaticWebServer.DEFAULT_ROOT, "files").list()) {
            tag(DataSource.toDataSource("http://localhost:18650/files/" + name), "Loopback Bells", "Bell Tower", "2025");
        }
        // The bind returns the binder of the same instance service() keeps, so a bind and a later
        // start reach one AudioService.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        // Registered for an intent with no action, the one the screens bind AudioCacheService
        // with.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    /** The user's answer to the system's "modify system settings" screen; a new install has none. */
    void allowWriteSettings(boolean allowed) {
        // Denying maps to MODE_DEFAULT rather than MODE_IGNORED: "not yet answered" is the state
        // being modelled.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
    }

    /**
     * Ends the app as the end of its process does, so the next test starts afresh: the screens
     * are stopped and destroyed, the services destroyed, the cache registry emptied and the web
     * server stopped.
     */
    void close() {
        for (ActivityController<? extends Activity> controller : activities) {
            // Screens already destroyed, e.g. by finish() or a recreate, are skipped so their
            // lifecycle is not driven twice.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // Only services still in the map; run() already destroyed and removed the ones that
        // stopped themselves.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // Stops at once, with no delay for open exchanges.
        server.stop(0);
    }

    /**
     * Registers artist, album and year for the source, the three keys the metadata retriever is
     * given here.
     */
    private static void tag(DataSource source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** The running instance of a service, created as Android creates it at its first start or bind. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        // Created lazily on first start or bind and then reused; the unchecked cast holds because
        // each instance is stored under its own class.
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        return (T) service;
    }

    /**
     * Runs what the app set going until nothing is left: the started services, the main looper,
     * the IntentServices' workers and the AsyncTasks.
     */
    void run() throws Exception {
        boolean busy = true;
        while (busy) {
            // Pending work on the main looper means this pass has something to do; the flag is
            // read before idling drains it.
            busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists a bind among the started services, but a bind starts nothing:
                // the screens bind AudioService with START and AudioCacheService with no action.
                String component = intent.getComponent().getClassName();
                // Matches the two bind intents exactly; any other action sent to these services is
                // a real start and is delivered.
                if (component.equals(AudioService.class.getName()) && (P + "audio.action.START").equals(intent.getAction())
                        || component.equals(AudioCacheService.class.getName()) && intent.getAction() == null) {
                    continue;
                }
                Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
                // Each delivery gets a fresh id, as Android gives one per start.
                lastStartIds.put(service, ++startId);
                service.onStartCommand(intent, 0, startId);
                // A start can queue further starts or looper work, so another pass is required.
                busy = true;
            }
            for (Service service : services.values()) {
                if (service instanceof IntentService) {
                    // The worker looper is private to IntentService, so it is reached by
                    // reflection; idling it runs the queued onHandleIntent calls.
                    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                    looper.setAccessible(true);
                    shadowOf((Looper) looper.get(service)).idle();
                }
            }
            // Every task execute() queues runs on the serial executor: this one runs after them.
            FutureTask<Void> lastTask = new FutureTask<>(() -> null);
            AsyncTask.SERIAL_EXECUTOR.execute(lastTask);
            // get() blocks until this task has run, and the serial executor runs it only after
            // every task queued earlier.
            lastTask.get();
            // Tasks and workers post their results to the main looper; pending posts force another
            // pass.
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A started service that stopped itself is gone; the bound ones live on.
        for (Service service : new ArrayList<>(lastStartIds.keySet())) {
            ShadowService shadow = shadowOf(service);
            // Bound services stay alive. Otherwise a service is destroyed if stopSelf() had no id,
            // or if the id given equals its last start id: started with ids 3 and 5, stopSelf(3)
            // keeps it and stopSelf(5) ends it.
            if (!(service instanceof AudioService || service instanceof AudioCacheService)
                    && (shadow.isStoppedBySelf() || shadow.getStopSelfId() == lastStartIds.get(service))) {
                service.onDestroy();
                services.remove(service.getClass());
                lastStartIds.remove(service);
            }
        }
    }

    /** Opens the launcher as the manifest declares it. */
    Home launch() throws Exception {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The manifest's launcher must be Home, or the cast fails.
        Home home = (Home) controller(intent).get();
        run();
        return home;
    }

    /** Taps the launcher's entry with the title and returns the screen it opens. */
    Activity open(Home home, String title) throws Exception {
        ListView list = home.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on the adapter item equalling the title exactly.
            if (title.equals(list.getAdapter().getItem(i))) {
                shadowOf(list).performItemClick(i);
                // The tap only records an activity start on Home's shadow; start() builds and runs
                // that activity.
                return start(shadowOf(home).getNextStartedActivity());
            }
        }
        // No row carried the title.
        throw new IllegalArgumentException("No screen " + title);
    }

    /** Starts the activity the intent names, as the system does, and runs what it sets going. */
    Activity start(Intent intent) throws Exception {
        Activity activity = controller(intent).get();
        run();
        // Laid out after run(), so the rows reflect data the started work loaded.
        layout(activity);
        return activity;
    }

    /** Creates, starts and resumes the activity the intent names; close() ends it. */
    ActivityController<? extends Activity> controller(Intent intent) throws Exception {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activities.add(controller);
        return controller;
    }

    /**
     * Rotates a new screen of the intent while the track info of the row is looked up, before
     * the lookup ends; returns the screen that comes back.
     */
    Activity rotateDuringTrackInfo(Intent intent, String rowTitle) throws Exception {
        ActivityController<? extends Activity> controller = controller(intent);
        run();
        // Choosing the item starts the lookup, and the recreate follows before run(), so the
        // lookup ends only after the screen was rebuilt.
        controller.get().onContextItemSelected(item(contextMenu(controller.get(), rowTitle), "Track info"));
        controller.recreate();
        run();
        // After recreate the controller holds the new instance, not the one the item was chosen
        // on.
        return controller.get();
    }

    /** Measures and lays out the window as a 480 x 800 screen draws it. */
    static void layout(Activity activity) {
        // 800 is the default height; the width is always 480.
        layout(activity, 800);
    }

    static void layout(Activity activity, int height) {
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force the root to exactly 480 by height pixels, whatever the views ask
        // for.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, height);
    }

    /** The titles of the rows the screen's list shows. */
    static List<String> titles(Activity activity) {
        // Only children laid out in the 800-pixel window are counted, so rows beyond it are not
        // listed.
        layout(activity);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** The first row of the screen's list whose title starts with the text. */
    static View row(Activity activity, String title) {
        layout(activity);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A prefix match, so a title longer than the text still matches; the first such row
            // wins.
            if (((TextView) row.findViewById(R.id.row_title)).getText().toString().startsWith(title)) {
                return row;
            }
        }
        throw new IllegalArgumentException("No row " + title);
    }

    /** The context menu a long press on the row opens. */
    static ContextMenu contextMenu(Activity activity, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // The row fills the builder through its own context menu creation, as a long press would.
        row(activity, title).createContextMenu(menu);
        return menu;
    }

    /** Long-presses the row and chooses the context menu item with the label. */
    void choose(Activity activity, String rowTitle, String label) throws Exception {
        // The menu item is looked up by its visible label.
        activity.onContextItemSelected(item(contextMenu(activity, rowTitle), label));
        run();
    }

    /** Chooses the options menu item with the label, as the toolbar's menu does. */
    void menu(Activity activity, String label) throws Exception {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        // Prepare runs after create, as the toolbar does, so items the screen hides or retitles
        // there are seen as they would show.
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(item(menu, label));
        run();
    }

    /**
     * Depth first: top-level items are checked in order, and each submenu is searched before the
     * next item; null when no label matches.
     */
    static MenuItem item(Menu menu, String label) {
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (label.equals(String.valueOf(item.getTitle()))) {
                return item;
            }
            if (item.hasSubMenu()) {
                MenuItem inner = item(item.getSubMenu(), label);
                if (inner != null) {
                    return inner;
                }
            }
        }
        return null;
    }

    /** The labels of the menu's items. */
    static List<String> labels(Menu menu) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            labels.add(String.valueOf(menu.getItem(i).getTitle()));
        }
        return labels;
    }

    /** Taps a control of the screen. */
    void click(Activity activity, int id) throws Exception {
        activity.findViewById(id).performClick();
        run();
    }

    /** The texts of the dialog last shown, which must be showing. */
    static List<String> dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // getLatestDialog may return a dialog that was already dismissed, so a dialog that is not
        // showing is rejected.
        if (!dialog.isShowing()) {
            throw new AssertionError("No dialog shows");
        }
        return texts(dialog.getWindow().getDecorView());
    }

    /** The texts of the visible views under root, in order. */
    static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        // A view that is not VISIBLE hides its whole subtree, so none of its texts are collected.
        if (root.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are skipped; the rest are collected parent first, then children in child
        // order.
        if (root instanceof TextView && ((TextView) root).getText().length() > 0) {
            texts.add(((TextView) root).getText().toString());
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
            }
        }
        return texts;
    }
}
