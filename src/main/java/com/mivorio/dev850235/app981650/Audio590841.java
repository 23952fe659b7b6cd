/*
 * Adds a genre to the shared playlist screen. The track info dialog shows it in the row the base
 * layout uses for the year. The genre is held in infoGenre. A stream-status result clears it, and
 * it is saved to and restored from the instance state under its own key. onPrepareDialog runs
 * after the base preparation, then relabels and fills that row. The remaining overrides point the
 * base class at this screen's resources, storage names and playlist manager.
 */
package com.mivorio.dev850235.app981650;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

/**
 * The playlist screen "Playlist Radio": Audio539988 with its own tracks, title, row layout, files
 * and playlist manager. Its track info shows a track's genre where Audio539988 shows the year.
 */
public class Audio590841 extends Audio539988 {
    private static final String KEY_INFO_GENRE = "TrackInfoGenre";

    /**
     * Null on a fresh start, and also after restoring a state that stored null. The dialog treats
     * null the same as empty.
     */
    String infoGenre;

    @Override
    protected int getActivityTitleResId() {
        return R.string.Audio590841_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio590841_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio590841_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio590841_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio590841_track_types;
    }

    @Override
    protected String getPlaylistKey() {
        return "Audio590841/playlist_981650_850235_590841";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio590841_playlist.json";
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio590841;
    }

    @Override
    protected String getCacheFileName() {
        return "Audio590841_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio590841_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio590841_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String fileName) {
        return Audio590841_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // This manager calls these methods readStatus and isSaving, where
        // Audio590252_PlaylistManager uses getStatus and isBusySaving.
        return Audio590841_PlaylistManager.readStatus(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio590841_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio590841_PlaylistManager.isSaving(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio590841_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio590841_PlaylistManager.setCurrentPlaylist(playlist);
    }

    // TrackInfoLoadListener keeps the genre of the tags.
    @Override
    protected TrackInfoListener createTrackInfoListener(AudioItem item) {
        return new TrackInfoLoadListener(this, item);
    }

    // A stream's status has no genre.
    @Override
    void showTrackInfo(AudioItem item, DownloadResult resolved) {
        infoGenre = "";
        // Cleared before the base call, so a stream's info never shows a genre left over from an
        // earlier item.
        super.showTrackInfo(item, resolved);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without saved state, the genre keeps its null default.
        if (savedInstanceState != null) {
            infoGenre = savedInstanceState.getString(KEY_INFO_GENRE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_INFO_GENRE, infoGenre);
    }

    // The info dialog's year row shows the genre, hidden when there is none.
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The base class prepares the dialog first. The lines below then overwrite the year row's
        // heading and text, so this order matters.
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG && showingTrackInfo && trackInfoView != null) {
            // Example: a null or empty genre hides the heading, line and text, while "Jazz" shows
            // all three.
            int visibility = infoGenre != null && infoGenre.length() > 0 ? View.VISIBLE : View.GONE;
            ((TextView) trackInfoView.findViewById(R.id.year_heading)).setText(R.string.track_info_genre);
            ((TextView) trackInfoView.findViewById(R.id.year_text)).setText(infoGenre);
            trackInfoView.findViewById(R.id.year_heading).setVisibility(visibility);
            trackInfoView.findViewById(R.id.year_line).setVisibility(visibility);
            trackInfoView.findViewById(R.id.year_text).setVisibility(visibility);
        }
    }
}
