/*
 * A serializable song record. The constructor fixes the server fields, while filePath and
 * albumName start as empty strings and are filled later through their setters. A song built only
 * from server values therefore reports an empty path, which BaseActivity reads as a server song
 * that can be reported. Ratings, views and downloads are kept as strings.
 */
package app.async.model;

import java.io.Serializable;

/**
 * A song from the server, a download or the device's media store. A local song has a file path.
 */
public class Song implements Serializable {
    private String id, categoryId, categoryName, artist, url, image, imageSmall, title, description,
            totalRate, averageRating, views, downloads;
    /**
     * A boxed Boolean, so it can hold null as well as true or false. getIsFavourite returns it as
     * it is, so a caller that unboxes a null gets an exception.
     */
    private Boolean isFavourite;
    /**
     * Starts as "" and not null, so TextUtils.isEmpty and string tests work on a song that has not
     * been given a file.
     */
    private String filePath = "";
    /**
     * Starts empty and is filled only through setAlbumName.
     */
    private String albumName = "";

    public Song(String id, String categoryId, String categoryName, String artist, String url, String image,
                String imageSmall, String title, String description, String totalRate, String averageRating,
                String views, String downloads, Boolean isFavourite) {
        this.id = id;
        this.categoryId = categoryId;
        this.categoryName = categoryName;
        this.artist = artist;
        this.url = url;
        this.image = image;
        this.imageSmall = imageSmall;
        this.title = title;
        this.description = description;
        this.totalRate = totalRate;
        this.averageRating = averageRating;
        this.views = views;
        this.downloads = downloads;
        this.isFavourite = isFavourite;
    }

    public String getId() {
        return id;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public String getArtist() {
        return artist;
    }

    public String getUrl() {
        return url;
    }

    public String getImage() {
        return image;
    }

    public String getImageSmall() {
        return imageSmall;
    }

    /**
     * There is no separate name field: the name is the title passed to the constructor.
     */
    public String getName() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getTotalRate() {
        return totalRate;
    }

    public String getAverageRating() {
        return averageRating;
    }

    public String getViews() {
        return views;
    }

    public String getDownloads() {
        return downloads;
    }

    public Boolean getIsFavourite() {
        return isFavourite;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getAlbumName() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName = albumName;
    }
}
