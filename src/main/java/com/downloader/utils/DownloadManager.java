/*
 * Keeps the app's own records in one SQLite database shared by every instance, and reads the
 * device's music straight from the media store. The downloads, playlist_songs and recent_songs
 * tables all share the same song columns. Because of that, songValues can write a Song into any of
 * them and readSongs can turn any of their cursors back into Songs. A download runs on a new
 * thread that fetches the file and then posts to the main thread, where the row is recorded and
 * the user is told the outcome. Playlists and recent songs are split by an online flag stored as 1
 * or 0.
 */
package com.downloader.utils;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Toast;

import com.downloader.myanmarmusic.BaseActivity;
import com.downloader.myanmarmusic.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.async.model.Playlist;
import app.async.model.Song;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's local store, an SQLite database on the device: the downloaded songs, the playlists
 * (online: the user's playlists of server songs; offline: playlists of the device's music) with
 * their songs, and the recently played songs. It also fetches a download and reads the device's
 * songs from the media store.
 */
public class DownloadManager {
    /**
     * These column names must match the keys songValues writes and the names readSongs reads; a
     * column added here must be added in all three places.
     */
    private static final String SONG_COLUMNS = "song_id TEXT, cat_id TEXT, cat_name TEXT, artist TEXT, "
            + "url TEXT, image TEXT, image_small TEXT, title TEXT, description TEXT, total_rate TEXT, "
            + "average_rating TEXT, views TEXT, downloads TEXT, favourite INTEGER, file_path TEXT, album_name TEXT";
    /**
     * One HTTP client serves every download, so its connection pool is reused.
     */
    private static final OkHttpClient client = new OkHttpClient();

    /** One connection for the whole app, opened by the first store made (per application). */
    private static SQLiteOpenHelper openHelper;
    /**
     * Compared by identity, so a different application context closes the old helper and opens a
     * new one.
     */
    private static Context openHelperContext;

    private final Context context;
    private final SQLiteOpenHelper helper;

    public DownloadManager(Context context) {
        this.context = context;
        // The application context is passed so that every DownloadManager in the same process gets
        // the same helper, whatever screen made it.
        helper = openHelper(context.getApplicationContext());
    }

    /**
     * Synchronized so that two threads creating stores at once cannot both make a helper.
     */
    private static synchronized SQLiteOpenHelper openHelper(Context appContext) {
        if (openHelper == null || openHelperContext != appContext) {
            if (openHelper != null) {
                openHelper.close();
            }
            openHelperContext = appContext;
            openHelper = new SQLiteOpenHelper(appContext, "music.db", null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // Version 1 only: the tables are made once, the first time the database is
                    // opened on the device.
                    db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
                    db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, online INTEGER)");
                    db.execSQL("CREATE TABLE playlist_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, "
                            + SONG_COLUMNS + ")");
                    db.execSQL("CREATE TABLE recent_songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, online INTEGER, "
                            + SONG_COLUMNS + ")");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }
        return openHelper;
    }

    /** The recently played songs of one kind (server songs when online), newest first. */
    public ArrayList<Song> getRecentSongs(boolean online, String limit) {
        // limit is bound as text, e.g. "20" for the 20 newest rows of that kind.
        return readSongs(helper.getReadableDatabase().rawQuery(
                "SELECT * FROM recent_songs WHERE online = ? ORDER BY _id DESC LIMIT ?",
                new String[]{flag(online), limit}));
    }

    /** Records a song that started playing as the newest one; an older entry of it goes. */
    public void addRecentSong(Song song) {
        // A song with no file path counts as a server song, so the same song id can appear once
        // online and once offline.
        boolean online = song.getFilePath() == null || song.getFilePath().isEmpty();
        SQLiteDatabase db = helper.getWritableDatabase();
        // Deleting first and then inserting gives the replayed song a higher _id, which is what
        // getRecentSongs sorts on.
        db.delete("recent_songs", "song_id = ? AND online = ?", new String[]{song.getId(), flag(online)});
        ContentValues values = songValues(song);
        values.put("online", online ? 1 : 0);
        db.insert("recent_songs", null, values);
    }

    /**
     * The recorded downloads, longer names first: the lists match a file to the first song whose
     * name its file name contains.
     */
    public ArrayList<Song> getDownloads() {
        return readSongs(helper.getReadableDatabase().rawQuery(
                "SELECT * FROM downloads ORDER BY LENGTH(title) DESC", null));
    }

    /**
     * Fetches a server song in the background into <external storage>/<app_name>/musics/<name>.mp3
     * and records it, the name being the song's with the characters a file name cannot hold
     * replaced. Asks for the storage permission first on the app's screens.
     */
    public void downloadSong(final Song song) {
        // When the permission is missing, nothing is fetched or recorded; the download has to be
        // started again once the permission is granted.
        if (context instanceof BaseActivity && !((BaseActivity) context).checkStoragePermission()) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        // Characters not allowed in file names become underscores, e.g. "AC/DC: Live?" becomes
        // "AC_DC_ Live_".
        String name = song.getName() == null ? "" : song.getName().replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        // A name that is empty after cleaning falls back to song_ plus the id, e.g. song_42.
        final String fileName = name.isEmpty() ? "song_" + song.getId() : name;
        final File folder = new File(Environment.getExternalStorageDirectory(),
                appContext.getString(R.string.app_name) + "/musics");
        // An existing file of the same name is overwritten, so two songs whose cleaned names match
        // share one file.
        final File file = new File(folder, fileName + ".mp3");
        // The handler posts back to the main thread, where the database write and the toast run
        // after the fetch.
        final Handler handler = new Handler(Looper.getMainLooper());
        Toast.makeText(appContext, appContext.getString(R.string.lib_download_started, song.getName()),
                Toast.LENGTH_SHORT).show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // fetch blocks on the network, which is why it runs on its own thread.
                final boolean done = fetch(song.getUrl(), folder, file);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (done) {
                            // Recorded under the file's name, so that the lists find its file.
                            Song download = new Song(song.getId(), song.getCategoryId(), song.getCategoryName(),
                                    song.getArtist(), song.getUrl(), song.getImage(), song.getImageSmall(), fileName,
                                    song.getDescription(), song.getTotalRate(), song.getAverageRating(),
                                    song.getViews(), song.getDownloads(), song.getIsFavourite());
                            download.setFilePath(file.getAbsolutePath());
                            download.setAlbumName(song.getAlbumName());
                            SQLiteDatabase db = helper.getWritableDatabase();
                            // Deleting by song_id first keeps one download row per song, so
                            // downloading again replaces its record.
                            db.delete("downloads", "song_id = ?", new String[]{song.getId()});
                            db.insert("downloads", null, songValues(download));
                        }
                        Toast.makeText(appContext, done
                                ? appContext.getString(R.string.lib_download_done, song.getName())
                                : appContext.getString(R.string.lib_download_failed), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }).start();
    }

    /** Writes the answer of url into file; false (and no file) when that fails. */
    private static boolean fetch(String url, File folder, File file) {
        // mkdirs runs on every download; if the folder cannot be made, opening the file throws and
        // the catch returns false.
        folder.mkdirs();
        // try-with-resources closes the response, and with it the body, on every path.
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                // An unsuccessful status returns before the file is opened, so no file is left
                // behind.
                return false;
            }
            try (InputStream in = response.body().byteStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // Any exception during the copy removes the partial file, so a failed download never
            // leaves a truncated mp3.
            file.delete();
            return false;
        }
    }

    /** The playlists of one kind in the order they were made, each with its songs. */
    public ArrayList<Playlist> getPlaylists(boolean online) {
        ArrayList<Playlist> playlists = new ArrayList<>();
        Cursor cursor = helper.getReadableDatabase().rawQuery(
                "SELECT _id, name FROM playlists WHERE online = ? ORDER BY _id", new String[]{flag(online)});
        // Each playlist triggers one more query for its songs, so the cost grows with the number
        // of playlists.
        while (cursor.moveToNext()) {
            String id = cursor.getString(0);
            playlists.add(new Playlist(id, cursor.getString(1), getPlaylistSongs(id)));
        }
        cursor.close();
        return playlists;
    }

    /** Makes a playlist and returns all the playlists of its kind. */
    public ArrayList<Playlist> createPlaylist(String name, boolean online) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("online", online ? 1 : 0);
        // Names are not checked, so two playlists may share a name; they differ by _id.
        helper.getWritableDatabase().insert("playlists", null, values);
        return getPlaylists(online);
    }

    /** Removes a playlist of the given kind with its songs. */
    public void deletePlaylist(String playlistId, boolean online) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // The songs go only when a playlist of that kind was removed, so an id of the other kind
        // deletes nothing.
        if (db.delete("playlists", "_id = ? AND online = ?", new String[]{playlistId, flag(online)}) > 0) {
            db.delete("playlist_songs", "playlist_id = ?", new String[]{playlistId});
        }
    }

    /** Adds a song at the end of a playlist, unless the playlist holds it already. */
    public void addSongToPlaylist(String playlistId, Song song) {
        SQLiteDatabase db = helper.getWritableDatabase();
        // Looks for the song by song_id within this playlist only; the same song may also be in
        // other playlists.
        Cursor cursor = db.rawQuery("SELECT _id FROM playlist_songs WHERE playlist_id = ? AND song_id = ?",
                new String[]{playlistId, song.getId()});
        boolean present = cursor.moveToFirst();
        cursor.close();
        if (!present) {
            ContentValues values = songValues(song);
            values.put("playlist_id", playlistId);
            db.insert("playlist_songs", null, values);
        }
    }

    /** A playlist's songs in the order they were added. */
    public ArrayList<Song> getPlaylistSongs(String playlistId) {
        return readSongs(helper.getReadableDatabase().rawQuery(
                "SELECT * FROM playlist_songs WHERE playlist_id = ? ORDER BY _id", new String[]{playlistId}));
    }

    /** The device's music from the media store, by title. */
    public ArrayList<Song> getDeviceSongs() {
        return readDeviceSongs(null, null);
    }

    /** The device's music of one album (the media store's album id). */
    public ArrayList<Song> getAlbumSongs(String albumId) {
        return readDeviceSongs(MediaStore.Audio.Media.ALBUM_ID, albumId);
    }

    /** The device's music of one artist (the media store's artist id). */
    public ArrayList<Song> getArtistSongs(String artistId) {
        return readDeviceSongs(MediaStore.Audio.Media.ARTIST_ID, artistId);
    }

    /** Reads the device's music, keeping the rows whose column holds value when a column is given. */
    private ArrayList<Song> readDeviceSongs(String column, String value) {
        ArrayList<Song> songs = new ArrayList<>();
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE,
                MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.ALBUM_ID,
                MediaStore.Audio.Media.ARTIST_ID, MediaStore.Audio.Media.DATA};
        // Only rows flagged as music are read, sorted by title; the album or artist filter is
        // applied below in Java rather than in the query.
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                projection, MediaStore.Audio.Media.IS_MUSIC + " != 0", null, MediaStore.Audio.Media.TITLE);
        if (cursor == null) {
            // A null cursor gives an empty list rather than an error.
            return songs;
        }
        while (cursor.moveToNext()) {
            // The value is compared as text, so it must be the id exactly as the media store holds
            // it, e.g. "7".
            if (column != null && !value.equals(cursor.getString(cursor.getColumnIndex(column)))) {
                continue;
            }
            long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
            String art = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId)
                    .toString();
            // Device songs have no url, category or counts, so those fields are empty or "0" and
            // favourite is false; the file path set next marks them as offline.
            Song song = new Song(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media._ID)), "", "",
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)), "", art, art,
                    cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE)), "", "0", "0", "0", "0",
                    false);
            song.setFilePath(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
            song.setAlbumName(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
            songs.add(song);
        }
        cursor.close();
        return songs;
    }

    private static String flag(boolean online) {
        // Selection arguments are strings, so the flag is written as "1" or "0" to match the
        // integer online column.
        return online ? "1" : "0";
    }

    private static ContentValues songValues(Song song) {
        ContentValues values = new ContentValues();
        values.put("song_id", song.getId());
        values.put("cat_id", song.getCategoryId());
        values.put("cat_name", song.getCategoryName());
        values.put("artist", song.getArtist());
        values.put("url", song.getUrl());
        values.put("image", song.getImage());
        values.put("image_small", song.getImageSmall());
        values.put("title", song.getName());
        values.put("description", song.getDescription());
        values.put("total_rate", song.getTotalRate());
        values.put("average_rating", song.getAverageRating());
        values.put("views", song.getViews());
        values.put("downloads", song.getDownloads());
        // A null favourite is stored as 0, the same as false.
        values.put("favourite", Boolean.TRUE.equals(song.getIsFavourite()) ? 1 : 0);
        values.put("file_path", song.getFilePath());
        values.put("album_name", song.getAlbumName());
        return values;
    }

    private static ArrayList<Song> readSongs(Cursor cursor) {
        ArrayList<Song> songs = new ArrayList<>();
        while (cursor.moveToNext()) {
            Song song = new Song(text(cursor, "song_id"), text(cursor, "cat_id"), text(cursor, "cat_name"),
                    text(cursor, "artist"), text(cursor, "url"), text(cursor, "image"), text(cursor, "image_small"),
                    text(cursor, "title"), text(cursor, "description"), text(cursor, "total_rate"),
                    text(cursor, "average_rating"), text(cursor, "views"), text(cursor, "downloads"),
                    cursor.getInt(cursor.getColumnIndex("favourite")) == 1);
            song.setFilePath(text(cursor, "file_path"));
            song.setAlbumName(text(cursor, "album_name"));
            songs.add(song);
        }
        // The cursor is closed here, so callers hand over a fresh cursor and must not use it
        // afterwards.
        cursor.close();
        return songs;
    }

    private static String text(Cursor cursor, String column) {
        // Looks the column up by name, so it works on any of the three song tables whatever extra
        // columns they have.
        return cursor.getString(cursor.getColumnIndex(column));
    }
}
