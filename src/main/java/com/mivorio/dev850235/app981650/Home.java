/*
 * Shows the playlist screens' titles and opens the one tapped. SCREENS and TITLES are parallel
 * arrays read at the same index. onCreate resolves each title resource into the list rows, and a
 * tap's row position picks the activity class at that index.
 */
package com.mivorio.dev850235.app981650;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The app's start screen: the playlist screens by title, and a tap opens one. The screens name it
 * as their parent in R.array.activity_000_classes, so their Up arrow returns here.
 */
public class Home extends ListActivity {
    /**
     * Must keep the order and length of TITLES, because a row's position indexes both arrays; the
     * row at position 2 opens Audio590252.
     */
    private static final Class<?>[] SCREENS = {
            Audio539983.class,
            Audio539988.class,
            Audio590252.class,
            Audio590254.class,
            Audio590255.class,
            Audio590841.class,
    };
    private static final int[] TITLES = {
            R.string.Audio539983_activity_title,
            R.string.Audio539988_activity_title,
            R.string.Audio590252_activity_title,
            R.string.Audio590254_activity_title,
            R.string.Audio590255_activity_title,
            R.string.Audio590841_activity_title,
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] titles = new String[TITLES.length];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = getString(TITLES[i]);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        startActivity(new Intent(this, SCREENS[position]));
    }
}
