/*
 * Callbacks for an artist list request's start and for its result: status strings and the artists.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Artist;

public interface ArtistListCallback {
    void onStart();

    void onResult(String status, String success, String message, ArrayList<Artist> artists);
}
