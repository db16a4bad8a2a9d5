/*
 * A serializable holder for a playlist's id, name and song list, all set once by the constructor.
 * getSongs returns the stored list object itself, so callers share it and do not get a copy.
 */
package app.async.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A playlist kept on the device, with its songs. Posted empty on the event bus when a playing
 * list has grown by a page.
 */
public class Playlist implements Serializable {
    private String id, name;
    private ArrayList<Song> songs;

    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        // The songs may be null: the event posted after a list grows by a page passes null here.
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
