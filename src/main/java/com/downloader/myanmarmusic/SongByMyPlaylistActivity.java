/*
 * Changes only how the list is loaded and adds a search menu. loadSongs sets online and the
 * "online" adapter type before the adapter is built, so taps stream from the server. Typing in the
 * search box filters the adapter.
 */
package com.downloader.myanmarmusic;

import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import app.async.model.Playlist;

/**
 * The server songs of one of the user's playlists (extra "item", a Playlist), with a search box
 * that filters them; a tap streams the list from that song.
 */
public class SongByMyPlaylistActivity extends SongByOfflineActivity {
    SearchView searchView;

    @Override
    String loadSongs() {
        Playlist playlist = (Playlist) getIntent().getSerializableExtra("item");
        online = true;
        adapterType = "online";
        // The prefix keeps this key apart from a device playlist key with the same id.
        listKey = "myplaylist" + playlist.getId();
        songs.addAll(store.getPlaylistSongs(playlist.getId()));
        return playlist.getName();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens on every change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Text changes are ignored while the search view is iconified.
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }
}
