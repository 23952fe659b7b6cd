/*
 * Checks the Chime Sampler screen, an Audio590255 whose three rows come straight from its arrays,
 * with no manager, no saved file and no Refresh item. setUp opens it through the launcher and gets
 * AudioService. The track-info tests read the dialog texts for a live stream, a bundled asset and
 * a remote file, and the fallback when an asset can't be opened. The rotation test steps the main
 * looper by hand to save the screen between the end of a stream lookup and the dialog it posts.
 * The last tests check the share text and the autoplay of a launching intent.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.FutureTask;

/**
 * The screen "Chime Sampler", where its code takes other paths than the first screen's: a list
 * built straight from its arrays (a bundled chime, a remote bell, a live stream; nothing to
 * expand), its own track-info satellites and their error paths, its share text and its autoplay.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio590255Test {
    /**
     * Address of the remote bell; the share text of that row ends with it.
     */
    private static final String BELL_A = "http://localhost:18650/files/bell-a.wav";
    /**
     * The exact status text the stream lookup must put in the dialog, one line per status field.
     */
    private static final String STREAM_STATUS = "Stream is online\nListeners: 3 (3 unique)\nPeak listeners: 5\n"
            + "Maximum listeners: 32\nBitrate: 64 kbps";

    private Device device;
    private Activity screen;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        screen = device.open(device.launch(), "Chime Sampler");
        audio = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void showsItsArraysWithNoManagerAndNoRefresh() throws Exception {
        // Rows in array order, with no expanded entries.
        assertEquals(Arrays.asList("Chime E", "Bell A", "Loopback Radio"), Device.titles(screen));
        // No playlist file is written, since this screen has no manager.
        assertFalse(new File(screen.getFilesDir(), "Audio590255_playlist.json").exists());
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        assertNull(Device.item(menu, "Refresh"));
    }

    @Test
    public void trackInfoOfAStreamAnAssetAndARemoteFile() throws Exception {
        device.choose(screen, "Loopback Radio", "Track info");
        List<String> texts = Device.dialog();
        // For a stream, the title and the now-playing line form one text, separated by a blank
        // line.
        assertTrue(texts.toString(), texts.contains("Loopback Radio\n\nLive Chord - Loopback Radio"));
        // The stream's status is a separate text in the same dialog.
        assertTrue(texts.contains(STREAM_STATUS));
        ShadowDialog.getLatestDialog().dismiss();

        // Each lookup shows a fresh dialog: no stream status is left over from the first.
        device.choose(screen, "Chime E", "Track info");
        // The asset's own tags fill the dialog: label and value pairs for artist, album and year
        // between the title and the description.
        assertEquals(Arrays.asList("Track info", "Chime E", "Artist", "Chimes", "Album", "Generated Tones", "Year", "2026",
                "Description", "A one-second chime at 659 Hz, bundled with the app.", "OK"), Device.dialog());
        ShadowDialog.getLatestDialog().dismiss();

        device.choose(screen, "Bell A", "Track info");
        // The remote bell's tags are read from the file.
        assertTrue(Device.dialog().containsAll(Arrays.asList("Bell A", "Loopback Bells", "Bell Tower", "2025")));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsItsTitleAndDescription() throws Exception {
        audio.getPlaylist().getItem(0).uri = "chime-z.wav"; // an asset the app does not bundle
        // When the asset can't be read, the dialog still shows the title and the description from
        // the arrays, with no tag rows and no toast.
        device.choose(screen, "Chime E", "Track info");
        assertEquals(Arrays.asList("Track info", "Chime E",
                "Description", "A one-second chime at 659 Hz, bundled with the app.", "OK"), Device.dialog());
    }

    @Test
    public void rotatedAsTheStreamStatusArrivesItSaysTheInfoIsMissing() throws Exception {
        // A second instance of the screen on the same intent, which this test saves and rebuilds
        // itself.
        ActivityController<? extends Activity> controller = device.controller(screen.getIntent());
        device.run();
        // Cast to the concrete screen because pendingItem is read below.
        Audio590255 rotating = (Audio590255) controller.get();
        // Starts the stream's track-info lookup on this instance.
        rotating.onContextItemSelected(Device.item(Device.contextMenu(rotating, "Loopback Radio"), "Track info"));
        // The status arrives and ends the lookup; the rotation saves the screen before the info
        // dialog it posted is shown, so the progress dialog is saved with nothing pending.
        FutureTask<Void> lookupDone = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(lookupDone);
        lookupDone.get();
        // The result is delivered on the main looper; running one task at a time stops once
        // pendingItem is cleared, before the posted info dialog is shown.
        while (rotating.pendingItem != null) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        Dialog progress = ShadowDialog.getLatestDialog();
        // The progress dialog is still showing when the state is saved.
        assertTrue(progress.isShowing());
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        // setup(state) builds the screen from the saved bundle, which brings the showing progress
        // dialog back.
        ActivityController<Audio590255> rotated = Robolectric.buildActivity(Audio590255.class, screen.getIntent()).setup(state);
        // The progress dialog that was showing comes back with the screen, with nothing to look up.
        device.run();

        // With nothing pending, the restored screen can't show the info and says so in a toast.
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
        // Torn down here because this controller was built outside the Device.
        rotated.pause().stop().destroy();
    }

    @Test
    public void shareNamesAlbumThenArtistThenYear() throws Exception {
        // Its arrays give no tags; items that carry them are shared with album, artist and year.
        AudioItem bell = audio.getPlaylist().getItem(1);
        bell.artist = "Loopback Bells";
        bell.album = "Bell Tower";
        bell.year = "2025";
        device.choose(screen, "Bell A", "Share");
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Album, artist and year go in parentheses in that order, then the bell's address.
        assertEquals("Listening to Bell A (Bell Tower, Loopback Bells, 2025) " + BELL_A, share.getStringExtra(Intent.EXTRA_TEXT));

        AudioItem chime = audio.getPlaylist().getItem(0);
        chime.artist = "Chimes";
        chime.year = "2026";
        device.choose(screen, "Chime E", "Share");
        // The chime has no album, so only artist and year appear, and a bundled chime gets no
        // address.
        assertEquals("Listening to Chime E (Chimes, 2026)",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void theLaunchingIntentsTrackPlaysOnConnectEvenOverPlayback() throws Exception {
        // There are only three rows, so index 9 names none of them and nothing plays.
        device.start(new Intent(device.app, Audio590255.class).putExtra("AutoPlayTrack", 9));
        assertTrue(audio.isStopped());

        // The stream plays first, so the next launch has playback to override.
        Device.row(screen, "Loopback Radio").performClick();
        device.run();
        assertTrue(audio.isPlaying());
        // AutoPlayTrack 1 is the second row, Bell A, and it replaces the stream that was playing.
        device.start(new Intent(device.app, Audio590255.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Bell A", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }
}
