/*
 * Callbacks for an album list request's start and for its result: status strings and the albums.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Album;

public interface AlbumListCallback {
    void onStart();

    void onResult(String status, String success, String message, ArrayList<Album> albums);
}
