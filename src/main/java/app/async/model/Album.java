/*
 * A Serializable value holding an album's id, name, full image and thumbnail, set once by a
 * constructor and read through getters. The five-argument form also sets the artist. Otherwise the
 * artist stays the empty string, which RowHolder.show hides as an empty second line.
 */
package app.async.model;

import java.io.Serializable;

/**
 * An album from the server, or from the device's media store (with its artist).
 */
public class Album implements Serializable {
    private String id, name, image, imageThumb, artist = "";

    public Album(String id, String name, String image, String imageThumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
    }

    public Album(String id, String name, String image, String imageThumb, String artist) {
        this(id, name, image, imageThumb);
        this.artist = artist;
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

    public String getImageThumb() {
        return imageThumb;
    }

    public String getArtist() {
        return artist;
    }
}
