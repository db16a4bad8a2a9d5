/*
 * Callbacks for a latest songs request's start and for its end: status strings and the songs.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Song;

public interface LatestSongsCallback {
    void onStart();

    void onEnd(String status, String success, String message, ArrayList<Song> songs);
}
