/*
 * Specializes Audio539988 only through its overridable hooks. Each hook points the shared playlist
 * screen at this screen's own title, resource arrays, row layout, storage names and playlist
 * manager. The track files, titles, descriptions and types come from four separate arrays. The
 * playlist status, the expanding and saving flags, and the current playlist are all read or set
 * through static methods of Audio590252_PlaylistManager, so this activity keeps none of that state
 * itself.
 */
package com.mivorio.dev850235.app981650;

import android.content.Intent;

/**
 * The playlist screen "Evening Bells": Audio539988 with its own tracks, title, row layout, files
 * and playlist manager.
 */
public class Audio590252 extends Audio539988 {

    @Override
    protected int getActivityTitleResId() {
        return R.string.Audio590252_activity_title;
    }

    @Override
    protected int getTrackFilesResId() {
        return R.array.Audio590252_track_files;
    }

    @Override
    protected int getTrackTitlesResId() {
        return R.array.Audio590252_track_titles;
    }

    @Override
    protected int getTrackDescriptionsResId() {
        return R.array.Audio590252_track_descriptions;
    }

    @Override
    protected int getTrackTypesResId() {
        return R.array.Audio590252_track_types;
    }

    @Override
    protected String getPlaylistKey() {
        // The screen id in this key and in the file names below keeps this screen's saved playlist
        // and cache apart from those of Audio590841 and the other screens.
        return "Audio590252/playlist_981650_850235_590252";
    }

    @Override
    protected String getPlaylistFileName() {
        return "Audio590252_playlist.json";
    }

    @Override
    protected int getRowLayoutResId() {
        return R.layout.audio_list_row_audio590252;
    }

    @Override
    protected String getCacheFileName() {
        return "Audio590252_cache.dat";
    }

    @Override
    protected Class<?> getPlaylistManagerClass() {
        return Audio590252_PlaylistManager.class;
    }

    @Override
    protected String getPlaylistManagerPrefix() {
        return Audio590252_PlaylistManager.getActionPrefix();
    }

    @Override
    protected Intent createPlaylistLoadIntent(String fileName) {
        return Audio590252_PlaylistManager.createLoadIntent(this, fileName);
    }

    @Override
    protected PlaylistStatus getPlaylistStatus() {
        // Status is read through the manager, with this activity as the context.
        return Audio590252_PlaylistManager.getStatus(this);
    }

    @Override
    protected boolean isPlaylistExpanding() {
        return Audio590252_PlaylistManager.isExpanding(this);
    }

    @Override
    protected boolean isPlaylistSaving() {
        return Audio590252_PlaylistManager.isBusySaving(this);
    }

    @Override
    protected Playlist getManagerPlaylist() {
        return Audio590252_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    protected void setManagerPlaylist(Playlist playlist) {
        Audio590252_PlaylistManager.setCurrentPlaylist(playlist);
    }
}
