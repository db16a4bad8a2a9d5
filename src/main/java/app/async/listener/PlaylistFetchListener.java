/*
 * Callbacks for fetching Playlist2 playlists: start, and end with status strings and the list.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Playlist2;

public interface PlaylistFetchListener {
    void onStart();

    void onEnd(String status, String success, String message, ArrayList<Playlist2> playlists);
}
