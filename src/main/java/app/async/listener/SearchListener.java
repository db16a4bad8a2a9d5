/*
 * Callbacks for a search: its start, and its result as a status plus the matching song, artist and
 * album lists.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Song;

public interface SearchListener {
    void onStart();

    void onSearchResult(String status, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums);
}
