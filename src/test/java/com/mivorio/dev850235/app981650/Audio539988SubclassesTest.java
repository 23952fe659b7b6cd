/*
 * Opens two Audio539988 screens that have their own data and playlist manager, Evening Bells and
 * Playlist Radio, from the launcher through a Device harness, and checks the shared AudioService
 * against them. Each test acts on a row through a context menu or a click, then calls device.run()
 * before it asserts on the player or the track-info dialog. The download test unwraps a chain of
 * pending intents: the download carries the autoplay PLAY, and the PLAY carries the LOAD of the
 * screen's own manager. setUp makes a new Device for every test, and tearDown closes it.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The two screens that are Audio539988 with their own data and manager, each opened from the
 * launcher, playing a track of its own playlist and showing its track info.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio539988SubclassesTest {
    /**
     * Prefix of the app's extra keys; each key is EXTRA plus its suffix, for example EXTRA +
     * "AUTOPLAY_INTENT".
     */
    private static final String EXTRA = "com.mivorio.dev850235.app981650.extra.";
    /**
     * The faked genre is stored under this URI, so it must equal the URI of the bell that the
     * radio playlist expands into, or no Genre row appears.
     */
    private static final String BELL_G = "http://localhost:18650/files/bell-g.wav";

    private Device device;
    private AudioService audio;

    @Before
    public void setUp() throws Exception {
        device = new Device();
        // The tests read playback state from this service: the current item, whether it plays and
        // whether it streams.
        audio = device.service(AudioService.class);
    }

    @After
    public void tearDown() {
        device.close();
    }

    @Test
    public void eveningBellsDownloadsAndPlaysThroughItsOwnManager() throws Exception {
        // The returned screen is the one whose context menu is used on the next line.
        Activity screen = device.open(device.launch(), "Evening Bells");
        // The item is picked straight on the screen and nothing is run yet, so the download's
        // service start is still queued for the peek below.
        screen.onContextItemSelected(Device.item(Device.contextMenu(screen, "Bell G"), "Download and play"));
        // The PLAY the download ends in names its manager, which loads its playlist for a player
        // that holds another.
        Intent download = shadowOf(device.app).peekNextStartedService();
        // Peeking leaves the download queued for device.run(); its AUTOPLAY_INTENT is a
        // PendingIntent whose saved intent is the PLAY.
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(Audio590252_PlaylistManager.getActionPrefix(), play.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
        // The LOAD nested in the PLAY targets the manager class itself.
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(Audio590252_PlaylistManager.class.getName(), load.getComponent().getClassName());
        // The LOAD names the subclass's own saved file, so it does not load the list the player
        // already holds.
        assertEquals("Audio590252_playlist.json", load.getStringExtra("com.mivorio.dev850235.app981650.PlaylistManager.extra.FILENAME"));

        // Runs the queued download and the autoplay that ends it; the bell then plays as a file
        // and not as a stream.
        device.run();
        assertEquals("Bell G", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());
        assertFalse(audio.isStreaming());

        // The dialog's texts are read in layout order: the title, each tag label followed by its
        // value, the description, and then OK.
        device.choose(screen, "Bell G", "Track info");
        assertEquals(Arrays.asList("Track info", "Bell G", "Artist", "Loopback Bells", "Album", "Bell Tower", "Year", "2025",
                "Description", "A two-second bell, downloaded from the file host.", "OK"), Device.dialog());
    }

    @Test
    public void playlistRadioPlaysAnEntryItsManagerExpandedAndShowsItsGenre() throws Exception {
        // The arrays give the bell no genre, so this faked tag is the only reason the Genre row
        // below appears.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(BELL_G), MediaMetadataRetriever.METADATA_KEY_GENRE, "Carillon");
        Activity screen = device.open(device.launch(), "Playlist Radio");
        // The first two rows come from the radio playlist entry, expanded in place into a remote
        // bell and a live stream, and the chime and the bell follow them.
        assertEquals(Arrays.asList("Bell G (from the radio playlist)", "Loopback Radio (live, from the radio playlist)",
                "Chime F", "Bell C"), Device.titles(screen));
        // Opening the screen is enough for its manager to save the expanded list to a file named
        // after the subclass.
        assertEquals(PlaylistStatus.SAVED, Audio590841_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio590841_playlist.json").exists());

        // A row click starts playback of that row; device.run() lets the request reach the player.
        Device.row(screen, "Bell G").performClick();
        device.run();
        assertEquals("Bell G (from the radio playlist)", audio.getCurrentItem().title);
        assertTrue(audio.isPlaying());

        device.choose(screen, "Bell G", "Track info");
        // Unlike Evening Bells' dialog, this one has a Genre row and no Year row.
        assertEquals(Arrays.asList("Track info", "Bell G (from the radio playlist)", "Artist", "Loopback Bells", "Album",
                "Bell Tower", "Genre", "Carillon", "Description",
                "From the radio playlist, fetched and expanded when the list is refreshed.", "OK"), Device.dialog());
    }

    @Test
    public void playlistRadioRotatedWhileAChimeIsLookedUpComesBackWithItsList() throws Exception {
        Activity screen = device.open(device.launch(), "Playlist Radio");
        // The restored progress dialog is prepared before the manager has loaded the list again.
        Activity rotated = device.rotateDuringTrackInfo(screen.getIntent(), "Chime F");
        // Four rows, as before the rotation: the rotated screen came back with its whole list.
        assertEquals(4, Device.titles(rotated).size());
    }
}
