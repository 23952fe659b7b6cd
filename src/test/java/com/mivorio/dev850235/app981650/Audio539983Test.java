/*
 * Drives the Audio539983 screen under Robolectric through a Device helper. setUp launches the
 * launcher, opens the "Morning Chimes" entry and keeps the bound AudioService, whose state the
 * tests check alongside the views. The tests act as a user would, with clicks, menu items, context
 * menu choices and permission answers, and then check playback state, rows, toasts, started
 * intents and saved files. Several tests call device.run() between an action and the asserts that
 * follow it. tearDown closes the device after every test.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.media.RingtoneManager;
import android.provider.Settings;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The first screen, opened from the launcher and used as a user does. Its data: a bundled chime,
 * a remote bell and the radio playlist, which the manager expands into a second bell and a live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539983Test {
    /**
     * The remote bell's web address; the share text and the cache both use this exact string.
     */
    private static final String BELL_A = "http://localhost:18650/files/bell-a.wav";

    private Device device;
    private Activity screen;
    /**
     * The tests read this service's state directly instead of reading the views' icons.
     */
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        screen = device.open(device.launch(), "Morning Chimes");
        audio = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /**
     * The now-playing label, which the screen updates when the track changes.
     */
    private String title() {
        return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void showsTheExpandedPlaylistAndRefreshesIt() throws Exception {
        // Four rows from three entries: the radio playlist is expanded in place into two rows
        // whose titles name it.
        assertEquals(Arrays.asList("Chime A", "Bell A", "Bell G (from the radio playlist)",
                "Loopback Radio (live, from the radio playlist)"), Device.titles(screen));
        // The expanded list is written to the app's files folder, and the status ends at SAVED.
        assertTrue(new File(screen.getFilesDir(), "Audio539983_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio539983_PlaylistManager.getStatus(screen));

        // Refresh loads and saves again without duplicating rows.
        device.menu(screen, "Refresh");
        assertEquals(PlaylistStatus.SAVED, Audio539983_PlaylistManager.getStatus(screen));
        assertEquals(4, Device.titles(screen).size());
    }

    @Test
    public void playPauseNextPreviousAndSeek() throws Exception {
        device.click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Chime A", title());
        // While playing, the play button is gone; pausing brings it back.
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        device.click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        // Next moves to row 1 and updates both the service and the label; prev returns to row 0.
        device.click(screen, R.id.next);
        assertEquals("Bell A", audio.getCurrentItem().title);
        assertEquals("Bell A", title());
        device.click(screen, R.id.prev);
        assertEquals("Chime A", audio.getCurrentItem().title);

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Progress maps to milliseconds here: 5000 seeks to 5000 ms, which is 5 s under an hour,
        // so the label reads 0:05.
        assertEquals(10000, seekBar.getMax());
        // fromUser is true, as for a drag.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        device.run();
        assertEquals(5000, audio.getCurrentPosition());
        assertEquals("0:05", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void aTappedRowPlaysThatTrack() throws Exception {
        // The tap goes through RowHolder.onClick to the screen, and afterwards the state icon
        // shows only on the new current row.
        Device.row(screen, "Bell G").performClick();
        device.run();
        assertEquals("Bell G (from the radio playlist)", audio.getCurrentItem().title);
        assertEquals(View.VISIBLE, Device.row(screen, "Bell G").findViewById(R.id.row_state).getVisibility());
        assertEquals(View.INVISIBLE, Device.row(screen, "Chime A").findViewById(R.id.row_state).getVisibility());
    }

    @Test
    public void shuffleAndRepeatAreKeptForTheNextScreen() throws Exception {
        device.click(screen, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Repeat cycles on each tap: first the current track, then all tracks.
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        device.click(screen, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        device.menu(screen, "Off");
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());

        // A fresh screen must show both modes checked in its options menu, so they outlive the
        // first screen.
        Activity next = device.start(new Intent(screen, Audio539983.class));
        // The menu is built by hand so that onCreateOptionsMenu and onPrepareOptionsMenu run as
        // they do when it opens.
        android.view.Menu menu = new com.android.internal.view.menu.MenuBuilder(next);
        next.onCreateOptionsMenu(menu);
        next.onPrepareOptionsMenu(menu);
        assertTrue(Device.item(menu, "All tracks").isChecked());
        assertTrue(Device.item(menu, "Off").isChecked());
    }

    @Test
    public void shareNamesThePlayingTrackAndItsWebAddress() throws Exception {
        Device.row(screen, "Bell A").performClick();
        device.run();
        device.menu(screen, "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The text joins the playing track's title and its web address with a space.
        assertEquals("Listening to Bell A " + BELL_A, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoOfAStreamAndOfAnAsset() throws Exception {
        // For the live stream, the second text ends with the now-playing line, and another text
        // lists listener counts and bitrate.
        device.choose(screen, "Loopback Radio", "Track info");
        List<String> texts = Device.dialog();
        assertTrue(texts.toString(), texts.get(1).endsWith("\n\nLive Chord - Loopback Radio"));
        assertTrue(texts.contains("Stream is online\nListeners: 3 (3 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 32\nBitrate: 64 kbps"));
        // Closed before the next dialog opens.
        ShadowDialog.getLatestDialog().dismiss();

        device.choose(screen, "Chime A", "Track info");
        texts = Device.dialog();
        // An asset track shows its own tags, as TrackInfo reads them.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Chime A", "Chimes", "Generated Tones", "2026")));
    }

    @Test
    public void ringtoneAsksForTheSettingsGrantThenForStorage() throws Exception {
        device.choose(screen, "Chime A", "Set as ringtone");
        // Without the write-settings grant, a dialog explains why, and its positive button opens
        // the system settings page.
        assertTrue(Device.dialog().contains("Setting a sound needs permission to change system settings."));
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        device.run();
        Intent settings = shadowOf(screen).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        device.allowWriteSettings(true);
        // Returning from settings with the grant makes the screen ask for storage next, and still
        // no default is set.
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));

        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // 0 is PERMISSION_GRANTED; with storage granted the ringtone is written and becomes the
        // default.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {0});
        device.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void aLiveStreamIsRefusedAsRingtone() throws Exception {
        // Both grants are given up front, so the refusal can only come from the live-stream check.
        device.allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.choose(screen, "Loopback Radio", "Set as ringtone");
        assertEquals("A live stream cannot be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void downloadAndPlayThenDeleteTheDownload() throws Exception {
        // Download and play (group 11) caches the file and then plays the local copy, so nothing
        // is streamed.
        device.choose(screen, "Bell A", "Download and play");
        AudioCacheService cache = device.service(AudioCacheService.class);
        assertTrue(cache.isCached(BELL_A));
        File file = new File(cache.getFilePath(BELL_A));
        assertTrue(file.exists());
        assertEquals("Bell A", audio.getCurrentItem().title);
        assertFalse(audio.isStreaming());
        // Once the file is cached, addTrackActions no longer offers a download.
        assertFalse(Device.labels(Device.contextMenu(screen, "Bell A")).contains("Download"));

        // Delete (group 19, offered only when cached) removes both the cache entry and the file.
        device.choose(screen, "Bell A", "Delete downloaded file");
        assertFalse(cache.isCached(BELL_A));
        assertFalse(file.exists());
    }

    @Test
    public void theLaunchingIntentsTrackPlaysAndABadIndexPlaysNothing() throws Exception {
        // Index 9 is past the four rows, so the adapter's getItem gives null and nothing plays.
        device.start(new Intent(device.app, Audio539983.class).putExtra("AutoPlayTrack", 9));
        assertTrue(audio.isStopped());

        // Index 1 is the second row.
        device.start(new Intent(device.app, Audio539983.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Bell A", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void rotationKeepsTheListPositionAndTheTrackInfo() throws Exception {
        // A controller lets the test recreate the activity, as a rotation does.
        ActivityController<? extends Activity> controller = device.controller(new Intent(device.app, Audio539983.class));
        device.run();
        device.choose(controller.get(), "Loopback Radio", "Track info");
        // A small window, where the list scrolls.
        Device.layout(controller.get(), 320);
        ((RecyclerView) controller.get().findViewById(R.id.recycler)).scrollToPosition(3);
        // Laid out again so the scroll to row 3 takes effect before recreation.
        Device.layout(controller.get(), 320);

        Dialog before = ShadowDialog.getLatestDialog();
        controller.recreate();
        device.run();
        // The dialog is a new instance after recreation, but it shows the same stream text, and
        // the list keeps a position past row 0.
        assertFalse(before == ShadowDialog.getLatestDialog());
        Device.layout(controller.get(), 320);
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.recycler);
        assertTrue(((LinearLayoutManager) list.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        assertTrue(Device.dialog().contains("Stream is online\nListeners: 3 (3 unique)\nPeak listeners: 5\n"
                + "Maximum listeners: 32\nBitrate: 64 kbps"));
    }

    @Test
    public void rotatedWhileAChimeIsLookedUpTheScreenComesBackWithItsList() throws Exception {
        // The restored progress dialog is prepared before the manager has loaded the list again.
        Activity rotated = device.rotateDuringTrackInfo(screen.getIntent(), "Chime A");
        // The restored screen still ends with all four rows.
        assertEquals(4, Device.titles(rotated).size());
    }

    @Test
    public void upReturnsToTheLauncher() throws Exception {
        shadowOf(screen).clickMenuItem(android.R.id.home);
        // Up starts the launcher screen and finishes this one.
        assertEquals(Home.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void beforeThePlaylistArrivesPreviousAndNextSayThereIsNone() throws Exception {
        // get() without device.run(), so no playlist has arrived yet and next answers with a
        // toast.
        Activity early = device.controller(new Intent(device.app, Audio539983.class)).get();
        early.findViewById(R.id.next).performClick();
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }
}
