/*
 * A Serializable value for a home banner, fixed at construction. Its id, name and song list travel
 * as extras when BannerPagerAdapter opens the banner, and its image fills the page. getSongs
 * returns the held list itself.
 */
package app.async.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A home banner with the songs it opens.
 */
public class Banner implements Serializable {
    private String id, name, image, sortInfo, totalSongs;
    private ArrayList<Song> songs;

    public Banner(String id, String name, String image, String sortInfo, String totalSongs, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.sortInfo = sortInfo;
        this.totalSongs = totalSongs;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
