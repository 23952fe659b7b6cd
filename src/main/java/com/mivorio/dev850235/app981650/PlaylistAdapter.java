/*
 * Binds a Playlist to RecyclerView rows, with getItemCount and onBindViewHolder both reading
 * whichever playlist is current, so replacing it goes through setPlaylist, which refreshes every
 * row. Each RowHolder forwards taps and long presses to the two listeners with the row's adapter
 * position, and the screen decides what happens. The row of the playlist's current index also
 * shows an icon for the playback state. addTrackActions is a static helper, independent of any
 * adapter instance, that fills a track's context menu from the state of the audio service and the
 * cache service.
 */
package com.mivorio.dev850235.app981650;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a screen's playlist, one row a track: its title, its description (hidden when empty) and,
 * on the current row, the playlist's playback state. A tap goes to the TrackClickListener, and a
 * long press lets the ContextMenuListener build the track's context menu; the activity then gets
 * the chosen item in onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * The position comes from getAdapterPosition at tap time, so the receiver checks it for -1
     * before indexing the playlist.
     */
    public interface TrackClickListener {
        /** The position may be RecyclerView.NO_POSITION (-1) for a row being removed. */
        void onTrackClick(int position);
    }

    /**
     * Called while the context menu is being built, before it is shown; the position can likewise
     * be -1.
     */
    public interface ContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener trackClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * The layout must hold an ImageView row_state and TextViews row_title and row_description,
     * since RowHolder casts them.
     */
    private final int rowLayoutResId;
    /**
     * Not final: setPlaylist swaps it, and it may be null.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, TrackClickListener trackClickListener,
                           ContextMenuListener contextMenuListener, Playlist playlist, int rowLayoutResId) {
        this.inflater = LayoutInflater.from(context);
        this.trackClickListener = trackClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    /** A null playlist shows no rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A full refresh is needed because the old and new playlists can differ in size and order.
        notifyDataSetChanged();
    }

    /**
     * Null without a playlist or for an index with no track: an autoplay index from the launching
     * intent reaches here unchecked.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs then and can read
        // playlist without a null check.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent only supplies
        // layout params.
        return new RowHolder(inflater.inflate(rowLayoutResId, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE frees the line: a null or "" description leaves the title alone in the row.
        holder.description.setVisibility(TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // Only the row at the current index gets an icon.
        if (position == playlist.getCurrentIndex()) {
            AudioService.PlaybackState state = playlist.playbackState;
            // Paused shows the pause icon and Preparing the refresh icon; any other state falls
            // through to the play arrow.
            holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause_black_24dp
                    : state == AudioService.PlaybackState.Preparing ? R.drawable.ic_refresh_black_24dp
                    : R.drawable.ic_play_arrow_black_24dp);
            // A stopped current track shows a faint arrow: it is only selected.
            holder.state.setImageAlpha(state == AudioService.PlaybackState.Stopped ? 0x60 : 0xFF);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // Holders are recycled, so a holder that last showed the current row must hide its
            // icon here; INVISIBLE keeps the icon's space so all rows line up.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adds a track's cache and playback actions to its context menu: group 11 download and play,
     * 12 download, 13 cancel the download, 14 play, 15 resume, 16 pause, 17 stop, 18 reset the
     * stored position, 19 delete the downloaded file, with the track's position as item id. Each
     * is added only where the screen's handler acts on the row. service is the bound
     * AudioService or null, current tells whether the row is the track of the playlist it plays,
     * and cache is the bound AudioCacheService or null (a download is then sent as an intent).
     */
    static void addTrackActions(ContextMenu menu, int position, AudioItem item, AudioService service,
                                boolean current, AudioCacheApi cache) {
        // The playback actions need the bound service; without it none of 14 to 17 is added.
        if (service != null) {
            // Example: current and paused gives 15 (resume); current and playing gives 16 (pause);
            // a row that is not current gets only 14 (play) of these.
            if (current && service.isPaused()) {
                menu.add(15, position, Menu.NONE, R.string.audio_context_menu_resume);
            } else if (!current || !service.isPlaying()) {
                menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
            }
            if (current && service.isPlaying()) {
                menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
            }
            // Stop is offered for the current row whenever the service does not report itself
            // stopped, paused included.
            if (current && !service.isStopped()) {
                menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            }
        }
        // Without a cache service the state counts as NONE, so neither downloading nor cancel
        // applies.
        CacheItem.CacheState state = cache != null ? cache.getItem(item.uri).state : CacheItem.CacheState.NONE;
        boolean downloading = state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING;
        boolean cached = cache != null && cache.isCached(item.uri);
        // Example: a QUEUED track offers only 13 (cancel), and a cached one offers 19 (delete)
        // instead of 11 and 12.
        if (item.isDownloadable() && !downloading && !cached) {
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
        }
        if (downloading) {
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // && binds tighter than ||, so this reads current || (cache != null && tracked).
        if (service != null && (current || cache != null && cache.isTracked(item.uri))) {
            menu.add(18, position, Menu.NONE, R.string.audio_context_menu_reset_position);
        }
        if (cached) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete);
        }
    }

    /** One row's views; the listeners read the row's position when they are called. */
    final class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final ImageView state;
        final TextView title;
        final TextView description;

        RowHolder(View itemView) {
            super(itemView);
            // The views are looked up once per holder, so binding a row does no searching.
            state = (ImageView) itemView.findViewById(R.id.row_state);
            title = (TextView) itemView.findViewById(R.id.row_title);
            description = (TextView) itemView.findViewById(R.id.row_description);
            // Registering the context menu listener also makes the row long-clickable, which is
            // what opens the menu.
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reading the position now rather than at bind time accounts for rows inserted or
            // removed since.
            trackClickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
