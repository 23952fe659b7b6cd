/*
 * Checks the Bells and Radio screen, an Audio539988 whose list is built from its arrays (a bundled
 * chime, a remote bell and a live stream) with no playlist manager behind it. setUp opens it
 * through the launcher and gets AudioService. The tests act on rows through device.choose or a
 * click, then assert on the player, the dialogs shown, toasts and the activities started. Some
 * tests change items of the player's playlist in place to give them tags or a missing asset before
 * acting on the screen. Each Device is closed in tearDown.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.Menu;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

/**
 * The screen "Bells and Radio", opened from the launcher, where its path differs from the first
 * screen's. Its data (a bundled chime, a remote bell, a live stream) is not expandable.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539988Test {
    /**
     * Web address of the remote bell; the share text of that row ends with it.
     */
    private static final String BELL_C = "http://localhost:18650/files/bell-c.wav";
    /**
     * Dialog id the screen uses for its progress dialog during a track-info lookup.
     */
    private static final int PROGRESS_DIALOG = 3;

    private Device device;
    private Activity screen;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        screen = device.open(device.launch(), "Bells and Radio");
        audio = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void itsListIsBuiltAtOnceAndItsManagerIsNeverAsked() throws Exception {
        Intent intent = new Intent(device.app, Audio539988.class);
        // The activity of a new controller already shows all three rows when get() returns, with
        // no load step.
        assertEquals(Arrays.asList("Chime B", "Bell C", "Loopback Radio"), Device.titles(device.controller(intent).get()));
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        // With nothing to reload there is no Refresh item.
        assertNull(Device.item(menu, "Refresh"));

        // Taking the screen through pause, stop and destroy, and then running queued work, still
        // writes no playlist file.
        device.controller(intent).pause().stop().destroy();
        device.run();
        assertFalse(new File(screen.getFilesDir(), "Audio539988_playlist.json").exists());
        // The manager's status stays UNKNOWN, so nothing asked it to save or load.
        assertEquals(PlaylistStatus.UNKNOWN, Audio539988_PlaylistManager.getStatus(screen));
    }

    @Test
    public void trackInfoOfARemoteFileShowsItsTags() throws Exception {
        // choose opens the row's context menu and picks the named item.
        device.choose(screen, "Bell C", "Track info");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Texts in layout order: the title, label and value pairs for artist, album and year, the
        // description, and then the OK button.
        assertEquals(Arrays.asList("Track info", "Bell C", "Artist", "Loopback Bells", "Album", "Bell Tower", "Year", "2025",
                "Description", "A two-second bell, downloaded from the file host.", "OK"),
                Device.texts(dialog.getWindow().getDecorView()));
    }

    @Test
    public void shareNamesTheAlbumBeforeTheArtist() throws Exception {
        // The arrays give no tags; a track the player holds can carry them (one shared instance).
        AudioItem bell = audio.getPlaylist().getItem(1);
        // Setting tags on the player's item is enough for Share to use them.
        bell.album = "Bell Tower";
        bell.artist = "Loopback Bells";
        bell.year = "2025";
        device.choose(screen, "Bell C", "Share");
        // The tags go in parentheses as album, artist and year, then a space and the bell's
        // address.
        assertEquals("Listening to Bell C (Bell Tower, Loopback Bells, 2025) " + BELL_C,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadAndPlayPlaysAtOnceWhileAnotherScreensListPlays() throws Exception {
        // Morning Chimes starts its own list through its play button, so the player holds another
        // screen's playlist.
        device.click(device.open(device.launch(), "Morning Chimes"), R.id.play);
        Activity bells = device.open(device.launch(), "Bells and Radio");
        // Download and play switches playback to Bell C at once, and it plays as a file and not as
        // a stream.
        device.choose(bells, "Bell C", "Download and play");
        assertEquals("Bell C", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());
        // The player's playlist now starts with Chime B, so this screen's list replaced the other
        // one.
        assertEquals("Chime B", audio.getPlaylist().getItem(0).title);
    }

    @Test
    public void theLaunchingIntentsTrackReplacesTheOnePlaying() throws Exception {
        // Chime B plays first, so the next start has playback to replace.
        Device.row(screen, "Chime B").performClick();
        device.run();
        assertTrue(audio.isPlaying());

        // AutoPlayTrack is a row index; 1 is the second row, Bell C.
        device.start(new Intent(device.app, Audio539988.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Bell C", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
    }

    @Test
    public void withNothingToLookUpTheProgressDialogIsRemoved() throws Exception {
        // A bundled chime the app no longer has: the lookup ends before it starts, with no toast.
        audio.getPlaylist().getItem(0).uri = "chime-z.wav";
        device.choose(screen, "Chime B", "Track info");
        // The progress dialog was created, but it is already dismissed.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A missing bundled asset on this screen gives no error toast.
        assertNull(ShadowToast.getTextOfLatestToast());

        // The progress dialog shown again, as Android restores it after a rotation, with no
        // lookup pending.
        screen.showDialog(PROGRESS_DIALOG);
        // Running queued work dismisses the dialog again, since no lookup is pending.
        device.run();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
