/*
 * A Serializable value with an artist's id, name, full image and thumbnail, fixed at construction;
 * the card adapters show the thumbnail and name.
 */
package app.async.model;

import java.io.Serializable;

public class Artist implements Serializable {
    private String id, name, image, imageThumb;

    public Artist(String id, String name, String image, String imageThumb) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.imageThumb = imageThumb;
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
}
