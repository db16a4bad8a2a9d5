/*
 * Static fields hold state that screens and helpers share for the whole process, with no
 * synchronization. ActivityHelper.logout resets currentUser and isLogged together, and clickLogin
 * reads isLogged to choose between logging out and opening the login screen.
 */
package com.downloader.utils;

import java.util.ArrayList;

import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Song;
import app.async.model.UserProfile;

/**
 * The app's shared state: the server address, the logged-in user, the version details, the
 * search text, the ad settings, the play queue and the device library.
 */
public class AppConfig {
    /** The server's address; SessionHelper sets it from the settings. */
    public static String baseUrl = "";

    /** The logged-in user; an empty id when logged out. */
    public static UserProfile currentUser = new UserProfile("", "", "", "", "", "");
    /**
     * Kept in step with currentUser: logout clears both at once.
     */
    public static Boolean isLogged = false;
    public static Boolean isAppOpen = false;
    public static Boolean isProfileUpdated = false;

    public static Boolean isUpdateEnabled = false;
    public static String latestVersionCode = "";
    public static String updateMessage = "";

    /** The search text, spaces written as %20. */
    public static String searchQuery = "";

    public static Boolean isNativeAd = false;
    /**
     * Defaults to "admob"; nativeAdId is also the unit id that ActivityHelper.showAdView gives its
     * banner.
     */
    public static String nativeAdType = "admob";
    public static String nativeAdId = "";

    /** The play queue, the position of the playing song and the key of the list it came from. */
    public static ArrayList<Song> playingSongs = new ArrayList<>();
    /**
     * An index into playingSongs; with an empty queue, 0 points at nothing.
     */
    public static int playPosition = 0;
    public static String playingListKey = "";
    /** Set when a screen puts a new list in the queue; the player clears it. */
    public static Boolean isNewPlayList = false;
    /** Whether the queue holds server songs (false: downloads and device songs). */
    public static Boolean isOnline = false;

    /** The device's albums and artists, loaded once by the music library's tabs. */
    public static ArrayList<Album> albums = new ArrayList<>();
    public static ArrayList<Artist> artistList = new ArrayList<>();
}
