/*
 * Exercises PlaylistAdapter inside a real RecyclerView laid out at 480 by 800 pixels. showPlaylist
 * builds screen 539988's three tracks, blanks the description of track 1, and marks that track
 * current and paused. It also records the positions that the click and context-menu listeners
 * receive. The tests then read the bound rows: title and description text, a hidden state icon on
 * rows that are not current, and a pause or play icon on the current row depending on
 * playbackState. They also check null items outside the list and the positions reported for a tap
 * and a long press.
 */
package com.mivorio.dev850235.app981650;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * Positions in the order the listener was called; the same applies to menus below.
     */
    private final List<Integer> clicked = new ArrayList<>();
    private final List<Integer> menus = new ArrayList<>();
    private Playlist playlist;
    private PlaylistAdapter adapter;

    /** Screen 539988's playlist in its own rows, shown in a RecyclerView; track 1 has no description. */
    private RecyclerView showPlaylist() {
        playlist = new Playlist.PlaylistExpander(activity).addTracks(activity,
                R.array.Audio539988_track_files, R.array.Audio539988_track_titles,
                R.array.Audio539988_track_descriptions, R.array.Audio539988_track_types).build();
        // An empty description is expected to leave that row's description view GONE.
        playlist.getItem(1).description = "";
        playlist.setCurrentIndex(1);
        // Paused makes the current row show the pause icon; the state icon on every other row
        // stays INVISIBLE.
        playlist.playbackState = AudioService.PlaybackState.Paused;
        adapter = new PlaylistAdapter(activity, new PlaylistAdapter.TrackClickListener() {
            @Override
            public void onTrackClick(int position) {
                clicked.add(position);
            }
        }, new PlaylistAdapter.ContextMenuListener() {
            @Override
            public void onCreateTrackContextMenu(ContextMenu menu, int position) {
                menus.add(position);
            }
        }, playlist, R.layout.audio_list_row_audio539988);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(adapter);
        // Attaches the RecyclerView to the activity's window before any layout pass.
        activity.setContentView(recycler);
        layOut(recycler);
        return recycler;
    }

    private static void layOut(RecyclerView recycler) {
        // A fixed EXACTLY size of 480 by 800 leaves room for all three rows. LinearLayoutManager
        // creates child views only for rows that fit, so a smaller height could give fewer
        // children.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
    }

    private static TextView text(View row, int id) {
        return (TextView) row.findViewById(id);
    }

    @Test
    public void rowsShowTitleDescriptionAndTheCurrentRowsState() {
        RecyclerView recycler = showPlaylist();
        // Three children means every track is on screen, so each child index equals its adapter
        // position.
        assertEquals(3, recycler.getChildCount());
        View first = recycler.getChildAt(0);
        View current = recycler.getChildAt(1);
        assertEquals("Chime B", text(first, R.id.row_title).getText().toString());
        assertEquals("A one-second chime at 494 Hz, bundled with the app.",
                text(first, R.id.row_description).getText().toString());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.row_state).getVisibility());

        assertEquals("Bell C", text(current, R.id.row_title).getText().toString());
        assertEquals(View.GONE, text(current, R.id.row_description).getVisibility());
        ImageView state = (ImageView) current.findViewById(R.id.row_state);
        assertEquals(View.VISIBLE, state.getVisibility());
        // getCreatedFromResId reports which drawable resource the ImageView was given.
        assertEquals(R.drawable.ic_pause_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());

        // Playback resumes: the redrawn row shows it.
        playlist.playbackState = AudioService.PlaybackState.Playing;
        // The row shows the new state only after a data-change notice and a new layout pass rebind
        // it.
        adapter.notifyDataSetChanged();
        layOut(recycler);
        state = (ImageView) recycler.getChildAt(1).findViewById(R.id.row_state);
        assertEquals(R.drawable.ic_play_arrow_black_24dp, shadowOf(state.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void getItemIsNullForABadIndexOrNoPlaylist() {
        RecyclerView recycler = showPlaylist();
        assertEquals("Loopback Radio", adapter.getItem(2).title);
        // Index 3 is one past the last track and -1 is before the first; both give null rather
        // than throwing.
        assertNull(adapter.getItem(3));
        assertNull(adapter.getItem(-1));
        adapter.setPlaylist(null);
        // After setPlaylist(null), the next layout pass removes every row.
        layOut(recycler);
        assertNull(adapter.getItem(0));
        assertEquals(0, recycler.getChildCount());
    }

    @Test
    public void tapAndLongPressReachTheListenersWithTheRowsPosition() {
        RecyclerView recycler = showPlaylist();
        recycler.getChildAt(2).performClick();
        recycler.getChildAt(0).performLongClick();
        // Each list holds only the single call made to its listener, so index 0 is that call.
        assertEquals(2, (int) clicked.get(0));
        assertEquals(0, (int) menus.get(0));
    }
}
