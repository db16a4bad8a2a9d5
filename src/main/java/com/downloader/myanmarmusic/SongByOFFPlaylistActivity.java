/*
 * Reuses SongByOfflineActivity for a device playlist and replaces only loadSongs. online stays
 * false and the rows keep the "offline" type. The "offline_playlist" key lets a tap keep the queue
 * when this playlist already plays.
 */
package com.downloader.myanmarmusic;

import app.async.model.Playlist;

/**
 * The songs of a device playlist (extra "item", a Playlist); a tap plays the list from that song.
 */
public class SongByOFFPlaylistActivity extends SongByOfflineActivity {

    @Override
    String loadSongs() {
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        listKey = "offline_playlist" + playlist.getId();
        songs.addAll(store.getPlaylistSongs(playlist.getId()));
        return playlist.getName();
    }
}
