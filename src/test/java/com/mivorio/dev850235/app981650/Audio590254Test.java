/*
 * Checks Radio Mix, an Audio590254 whose list holds a bundled chime, a radio playlist entry that
 * its manager expands in place into a remote bell and a live stream, and a live stream. The
 * manager saves the expanded list as Audio590254_playlist.json when the screen opens.
 * reopenWithSavedTrack edits one track object in that JSON and starts the screen again, so the
 * loaded list carries the edits. Other tests cover refresh, autoplay from the launching intent,
 * the progress dialog after a rotation, track info for each kind of source, and share text.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/**
 * The "Radio Mix" screen where its code goes another way than the first screen's. Its data: a
 * bundled chime, the radio playlist (expanded into a remote bell and a live stream) and a live
 * stream.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio590254Test {
    /**
     * Address of the remote bell from the radio playlist; a shared row with this bell ends with
     * it.
     */
    private static final String BELL_G = "http://localhost:18650/files/bell-g.wav";
    /**
     * Rows in screen order: the chime, then the two rows expanded from the radio playlist where
     * the entry stood, then the live stream.
     */
    private static final List<String> TITLES = Arrays.asList("Chime D", "Bell G (from the radio playlist)",
            "Loopback Radio (live, from the radio playlist)", "Loopback Radio");

    private Device device;
    private Activity screen;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        screen = device.open(device.launch(), "Radio Mix");
        audio = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    /** Edits a track of the saved list, then opens the screen again, which loads that list. */
    private Activity reopenWithSavedTrack(int index, String... keysAndValues) throws Exception {
        // This is the file the manager saved when setUp opened the screen, so it exists before any
        // edit.
        File file = new File(screen.getFilesDir(), "Audio590254_playlist.json");
        // Read as UTF-8; its tracks array holds one object per row in list order, so index 0 is
        // Chime D.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // keysAndValues alternate key and value, so ("uri", "chime-gone.wav") sets one key; the
        // array must have an even length.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.getJSONArray("tracks").getJSONObject(index).put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // Overwrites the saved list with the edited JSON.
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // A new start, not a rotation, so the screen loads the edited list from the file.
        return device.start(new Intent(device.app, Audio590254.class));
    }

    @Test
    public void theRadioPlaylistEntryIsExpandedInPlaceAndRefreshed() throws Exception {
        assertEquals(TITLES, Device.titles(screen));
        // The expanded list is already saved once the screen is open.
        assertEquals(PlaylistStatus.SAVED, Audio590254_PlaylistManager.getStatus(screen));

        // Refresh fetches and expands the radio playlist again; the status ends SAVED and the rows
        // are unchanged.
        device.menu(screen, "Refresh");
        assertEquals(PlaylistStatus.SAVED, Audio590254_PlaylistManager.getStatus(screen));
        assertEquals(TITLES, Device.titles(screen));
    }

    @Test
    public void theLaunchingIntentsTrackPlaysOverAStoppedPlayer() throws Exception {
        assertTrue(audio.isStopped());
        // AutoPlayTrack 2 is the third row, the expanded live stream, and it becomes current even
        // though the player was stopped.
        device.start(new Intent(device.app, Audio590254.class).putExtra("AutoPlayTrack", 2));
        assertEquals("Loopback Radio (live, from the radio playlist)", audio.getCurrentItem().title);
    }

    @Test
    public void withNothingPendingTheRestoredProgressDialogIsRemoved() throws Exception {
        // The progress dialog shown again, as Android restores it after a rotation.
        screen.showDialog(3);
        // Running queued work dismisses the dialog, since no lookup is pending.
        device.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotatedWhileAChimeIsLookedUpTheScreenComesBackWithItsList() throws Exception {
        // The restored progress dialog is prepared before the manager has loaded the list again.
        Activity rotated = device.rotateDuringTrackInfo(screen.getIntent(), "Chime D");
        // The rotated screen shows the same four rows in the same order.
        assertEquals(TITLES, Device.titles(rotated));
    }

    @Test
    public void trackInfoOfAStreamAFileAndAnAsset() throws Exception {
        // "Loopback Radio (live" picks out the expanded stream row from the plain Loopback Radio
        // row, which a shorter text would also match.
        device.choose(screen, "Loopback Radio (live", "Track info");
        List<String> texts = Device.dialog();
        // For a stream, the second text is the title, a blank line, and then the now-playing line.
        assertTrue(texts.toString(), texts.get(1).endsWith("\n\nLive Chord - Loopback Radio"));
        // Dismissed before the next lookup opens its own dialog.
        ShadowDialog.getLatestDialog().dismiss();

        device.choose(screen, "Bell G", "Track info");
        texts = Device.dialog();
        // The expanded remote bell shows the tags read from its file.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Bell G (from the radio playlist)",
                "Loopback Bells", "Bell Tower", "2025")));
        ShadowDialog.getLatestDialog().dismiss();

        device.choose(screen, "Chime D", "Track info");
        texts = Device.dialog();
        // The bundled chime shows the tags read from its asset.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Chime D", "Chimes", "Generated Tones", "2026")));
    }

    @Test
    public void anAssetThatCannotBeOpenedIsNamedInAToast() throws Exception {
        // A saved list naming a chime the app no longer bundles.
        Activity again = reopenWithSavedTrack(0, "uri", "chime-gone.wav");
        device.choose(again, "Chime D", "Track info");
        // This screen reports the failure in a toast that names the row's title.
        assertEquals("Error retrieving the track info of Chime D", ShadowToast.getTextOfLatestToast());
        // No track info dialog follows the progress dialog.
        assertEquals(Arrays.asList("Getting track info\u2026"),
                Device.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
    }

    @Test
    public void sharingARowNamesItsTagsInOrderThenItsWebAddress() throws Exception {
        // A saved list whose entry carries an artist and a year (the format keeps tags).
        Activity again = reopenWithSavedTrack(1, "artist", "Loopback Bells", "year", "2025");
        device.choose(again, "Bell G", "Share");
        // Only the tags the entry has, artist and year, appear in parentheses; the missing album
        // is left out.
        assertEquals("Listening to Bell G (from the radio playlist) (Loopback Bells, 2025) " + BELL_G,
                shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        device.choose(again, "Chime D", "Share");
        // A bundled chime with no tags gets neither parentheses nor an address.
        assertEquals("Listening to Chime D",
                shadowOf(again).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
