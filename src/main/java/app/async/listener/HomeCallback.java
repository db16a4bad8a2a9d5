/*
 * Callbacks for the home data request: its start, and its end with a status plus the banner,
 * album, artist and song lists.
 */
package app.async.listener;

import java.util.ArrayList;

import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Banner;
import app.async.model.Song;

public interface HomeCallback {
    void onStart();

    void onEnd(String status, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists,
               ArrayList<Song> songs);
}
