/*
 * Tests Playlist, its PlaylistExpander builder and AudioItem under Robolectric, which supplies
 * resources and Parcel. The build helper turns screen 539988's four parallel string arrays into a
 * three-track list with a chosen id. Each test then checks one area: track types and index bounds,
 * comparison by id and order, shuffle keeping the current track, and next and previous at the ends
 * under each repeat mode. The last test checks that an AudioItem's fields survive a Bundle written
 * to a Parcel and read back.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Built the way a screen without a playlist entry builds its list. */
    private Playlist build(String id) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        expander.name = "Audio539988/playlist_981650_850235_539988";
        // The four arrays line up by index, giving one track per index; addTracks returns the
        // expander, which then takes the id before build.
        Playlist.PlaylistExpander tracks = expander.addTracks(context, R.array.Audio539988_track_files,
                R.array.Audio539988_track_titles, R.array.Audio539988_track_descriptions, R.array.Audio539988_track_types);
        tracks.id = id;
        return tracks.build();
    }

    @Test
    public void expanderBuildsOneTrackPerArrayIndex() {
        // isExpandable is false for 539988's arrays and true for 539983's, which
        // PlaylistManagerTest uses for EXPAND.
        assertFalse(Playlist.isExpandable(context, R.array.Audio539988_track_types, R.array.Audio539988_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio539983_track_types, R.array.Audio539983_track_files));
        Playlist playlist = build("a");
        assertEquals(3, playlist.size());
        // audioFolder matches the part of name before the slash: "Audio539988/..." gives
        // "Audio539988".
        assertEquals("Audio539988", playlist.audioFolder);
        AudioItem asset = playlist.getItem(0);
        AudioItem file = playlist.getItem(1);
        AudioItem stream = playlist.getItem(2);
        assertEquals("chime-b.wav", asset.uri);
        assertEquals("Chime B", asset.title);
        // An asset track is neither downloadable nor a web uri. A file track is both. A live
        // stream has a web uri but is not downloadable.
        assertTrue(asset.isAsset() && !asset.isDownloadable() && !asset.hasWebUri());
        assertTrue(file.isDownloadable() && file.hasWebUri() && !file.trackType.isLiveStream());
        assertTrue(stream.trackType.isLiveStream() && stream.hasWebUri() && !stream.isDownloadable());
        assertNull(playlist.getItem(-1));
        assertNull(playlist.getItem(3));
        // A new list has no current track: the index is -1, the current item is null and playback
        // is Stopped.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getCurrentItem());
        assertEquals(AudioService.PlaybackState.Stopped, playlist.playbackState);
    }

    @Test
    public void playlistsCompareByIdAndTrackOrder() {
        Playlist playlist = build("a");
        Playlist copy = build("a");
        assertTrue(playlist.isSamePlaylist(copy));
        assertTrue(playlist.isEqualTo(copy));
        assertFalse(playlist.isSamePlaylist(null));
        assertFalse(playlist.isSamePlaylist(build("b")));
        assertFalse(playlist.isEqualTo(build("b")));
        // Moves the first track to the end, so [0,1,2] becomes [1,2,0]: same id and tracks,
        // different order.
        copy.tracks.add(copy.tracks.remove(0));
        assertFalse(playlist.hasSameOrder(copy));
        assertFalse(playlist.isEqualTo(copy));
        // Lookups go by identity first, then by uri.
        assertEquals(-1, copy.indexOf(playlist.getItem(1)));
        assertEquals(0, copy.indexOfUri(playlist.getItem(1).uri));
        assertFalse(AudioItem.areSame(AudioItem.empty(), playlist.getItem(0)));
        // areSame gives false rather than throwing when its first argument is null.
        assertFalse(AudioItem.areSame(null, playlist.getItem(0)));
    }

    @Test
    public void shuffleKeepsTheCurrentTrackCurrent() {
        Playlist playlist = build("a");
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        ArrayList<AudioItem> before = new ArrayList<>(playlist.tracks);
        playlist.shuffle();
        // The same object, not just an equal one: shuffle reorders the references and keeps the
        // current one current.
        assertSame(current, playlist.getCurrentItem());
        assertTrue(playlist.tracks.containsAll(before) && playlist.size() == before.size());
    }

    @Test
    public void nextAndPreviousStopAtTheEndsUnlessAllTracksRepeat() {
        Playlist playlist = build("a");
        // With no current track (-1), next moves to index 0 and returns true; previous at index 0
        // returns false and stays there.
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
        playlist.setCurrentIndex(2);
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // Under ONE_TRACK, next at the last index (2) returns false and stays; under ALL_TRACKS it
        // wraps 2 to 0, and previous wraps 0 back to 2.
        assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = build("a").getItem(2);
        item.artist = "Artist";
        item.year = "2024";
        Bundle bundle = new Bundle();
        // The Bundle is written and later read back with AudioItem's class loader, so the
        // Parcelable inside can be recreated.
        bundle.putParcelable("item", item);
        Parcel parcel = Parcel.obtain();
        bundle.writeToParcel(parcel, 0);
        // Rewinds the parcel to the start before reading back what was just written.
        parcel.setDataPosition(0);
        Bundle read = parcel.readBundle(AudioItem.class.getClassLoader());
        AudioItem copy = read.getParcelable("item");
        assertTrue(AudioItem.areSame(item, copy));
        assertEquals(item.title, copy.title);
        assertEquals(item.description, copy.description);
        assertEquals("Artist", copy.artist);
        // album was never set and comes back null, so an unset field survives the round trip as
        // null.
        assertNull(copy.album);
        assertEquals("2024", copy.year);
        assertEquals(AudioItem.TrackType.STREAM, copy.trackType);
    }
}
