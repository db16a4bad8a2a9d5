/*
 * Drives the app through Robolectric the way a user would, covering downloads, the user's
 * playlists, the device's music library and a start without a network. The Media provider,
 * registered under the authority "media", answers the app's MediaStore queries from the static
 * ROWS map that the @Before method fills. Each device song is backed by a real temporary file, so
 * its DATA path exists. The helpers find rows by their text, tap them, pick options from row
 * popups and dialogs, and pop the next started activity or service intent. Every test reads its
 * outcome from the shared static AppConfig queue and position.
 */
package com.downloader.myanmarmusic;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.SessionHelper;
import com.google.android.material.navigation.NavigationView;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.AppTestCase;
import app.async.model.Playlist;

/** Downloads, the user's playlists, the device's music library and the start without a network. */
public class LibraryTest extends AppTestCase {
    /**
     * The one permission the downloads screens ask for. It is used both to grant or deny it on the
     * application and to compare against the last permission request an activity made.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /** The device's media store: the rows (column to value) the test puts under each content uri. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance itself, so the test can reach
         * its data only through this map. Being static it also outlives a test, which is why
         * fillMediaStore clears it first.
         */
        static final Map<Uri, List<Map<String, Object>>> ROWS = new HashMap<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Selection, arguments and sort order are ignored, so every row stored under exactly this
         * uri comes back in insertion order. The cursor's columns are exactly the projection, and
         * a column a row lacks reads as null. For example, projection {_ID, TITLE} on the audio
         * media uri yields (1, "Boat Song"), (2, "Floating Garden"), (3, "Mandalay Rain"), so any
         * narrowing by album or artist has to happen in the caller.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // An uri with no rows, including one with an id appended, gets an empty cursor with
            // the projection's columns rather than null.
            for (Map<String, Object> row : ROWS.getOrDefault(uri, new ArrayList<>())) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(projection[i]);
                }
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        /**
         * Writes are not kept: insert gives null and delete and update report zero rows, so the
         * only media that exist are the rows the test puts in ROWS.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The test's context as an Application, so shadowOf can grant permissions and hand out the
     * started activity and service intents.
     */
    private Application app;
    private MainActivity main;
    /**
     * Temp files in the order deviceSong made them: index 0 is "Boat Song", 1 is "Floating Garden"
     * and 2 is "Mandalay Rain".
     */
    private final List<File> deviceFiles = new ArrayList<>();

    /** The device holds the album "Inle Lake" (10) of the artist "Ko Ko" (20) with two songs, and one other song. */
    @Before
    public void fillMediaStore() throws IOException {
        app = (Application) context;
        Media.ROWS.clear();
        // Media now serves the "media" authority that the MediaStore content uris use, so the
        // app's resolver queries reach ROWS.
        Robolectric.setupContentProvider(Media.class, "media");
        deviceSong(1, "Boat Song", 10L);
        deviceSong(2, "Floating Garden", 10L);
        // Album 11 (artist 21) has no album or artist row, so "Mandalay Rain" shows up among the
        // songs but under neither "Inle Lake" nor "Ko Ko".
        deviceSong(3, "Mandalay Rain", 11L);
        rows(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI).add(Map.of(MediaStore.Audio.Albums._ID, 10L,
                MediaStore.Audio.Albums.ALBUM, "Inle Lake", MediaStore.Audio.Albums.ARTIST, "Ko Ko",
                MediaStore.Audio.Albums.ALBUM_ART, "", MediaStore.Audio.Albums.NUMBER_OF_SONGS, 2));
        rows(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI).add(Map.of(MediaStore.Audio.Artists._ID, 20L,
                MediaStore.Audio.Artists.ARTIST, "Ko Ko"));
    }

    /**
     * Creates the list for an uri on first use, so callers can add rows without checking.
     */
    private static List<Map<String, Object>> rows(Uri uri) {
        return Media.ROWS.computeIfAbsent(uri, u -> new ArrayList<>());
    }

    /**
     * Writes three bytes so the stored DATA path names an existing, non-empty file. The artist id
     * is the album id plus 10: album 10 gives artist 20 ("Ko Ko"), and album 11 gives artist 21,
     * which has no row even though the song's ARTIST text is also "Ko Ko".
     */
    private void deviceSong(long id, String title, long albumAndArtist) throws IOException {
        File file = File.createTempFile("device", ".mp3");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        deviceFiles.add(file);
        rows(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI).add(Map.of(MediaStore.Audio.Media._ID, id,
                MediaStore.Audio.Media.TITLE, title, MediaStore.Audio.Media.ARTIST, "Ko Ko",
                MediaStore.Audio.Media.ALBUM, "Inle Lake", MediaStore.Audio.Media.ALBUM_ID, albumAndArtist,
                MediaStore.Audio.Media.ARTIST_ID, albumAndArtist + 10, MediaStore.Audio.Media.DATA, file.getPath(),
                MediaStore.Audio.Media.IS_MUSIC, 1));
    }

    // ---- what a user does ----

    @Test
    public void songRowDownloadsTheSongIntoMusicsAndRecordsIt() throws IOException {
        // Granted before launch, so the Download option starts the download instead of asking for
        // storage.
        shadowOf(app).grantPermissions(STORAGE);
        start();
        File file = download("Night Market");
        // "Night Market" is the server song whose url ends in /media/tone3.mp3 (see the playlist
        // test), so the saved file must hold that file's exact bytes.
        assertArrayEquals(Files.readAllBytes(server.dir().resolve("media/tone3.mp3")), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void drawerDownloadsListsTheDownloadAndATapPlaysItsFile() {
        shadowOf(app).grantPermissions(STORAGE);
        start();
        File file = download("Night Market");
        drawer(R.id.nav_downloads);
        row(root(main), "Night Market").performClick();
        assertPlays("Night Market");
        // The queued entry points at the downloaded file, and isOnline false marks the queue as
        // local files.
        assertEquals(file.getPath(), AppConfig.playingSongs.get(AppConfig.playPosition).getFilePath());
        assertFalse(AppConfig.isOnline);
        // Opened again with one more download, a row plays its own song, not the one at its
        // place in the queue the first visit made.
        download("Mingalaba Love");
        drawer(R.id.nav_downloads);
        row(root(main), "Mingalaba Love").performClick();
        assertPlays("Mingalaba Love");
    }

    /**
     * Playlist songs come from the server list, so playing one sets isOnline and keeps the song's
     * server url rather than a file path.
     */
    @Test
    public void myPlaylistIsCreatedFilledFromASongRowAndPlays() {
        start();
        drawer(R.id.nav_myplaylist);
        createPlaylist(main, "Road Trip");
        drawer(R.id.nav_allsongs);
        rowMenu(root(main), "Night Market", R.string.adapter_add_to_playlist);
        // Position 0 is "Road Trip", the only playlist the dialog can list here.
        chooseInDialog(0);
        drawer(R.id.nav_myplaylist);
        row(root(main), "Road Trip").performClick();
        SongByMyPlaylistActivity list = next(SongByMyPlaylistActivity.class);
        row(root(list), "Night Market").performClick();
        assertPlays("Night Market");
        assertTrue(AppConfig.isOnline);
        assertTrue(AppConfig.playingSongs.get(0).getUrl().endsWith("/media/tone3.mp3"));
    }

    @Test
    public void musicLibraryAlbumOpensItsDeviceSongsWhichPlay() {
        start();
        drawer(R.id.nav_music_library);
        OfflineMusicActivity library = next(OfflineMusicActivity.class);
        // Album cells react to touches rather than clicks, so tap is used instead of performClick.
        tap(row(library.findViewById(R.id.rv_albums), "Inle Lake"));
        SongByOfflineActivity songs = next(SongByOfflineActivity.class);
        row(root(songs), "Floating Garden").performClick();
        assertPlays("Floating Garden");
        // Only the two album-10 songs are queued, and the tapped second row maps to the second
        // temp file.
        assertEquals(2, AppConfig.playingSongs.size());
        assertEquals(deviceFiles.get(1).getPath(), AppConfig.playingSongs.get(1).getFilePath());
    }

    @Test
    public void startWithoutNetworkQueuesTheDeviceSongsAndOffersDownloadsAndLibrary() throws Exception {
        // Counts every request reaching a local server that answers 500 to everything. Port 0 lets
        // the system choose a free port, and the app is pointed at it through SessionHelper. The
        // final check of zero calls shows the start made no request at all.
        AtomicInteger calls = new AtomicInteger();
        HttpServer counter = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        counter.createContext("/", exchange -> {
            calls.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        counter.start();
        new SessionHelper(context).setServerUrl("http://127.0.0.1:" + counter.getAddress().getPort() + "/");
        // With no active network the app takes its offline start: all three device songs are
        // queued under the key "offline", starting with "Boat Song".
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        try {
            start();
            View downloads = root(main).findViewById(R.id.btn_empty_downloads);
            waitFor(downloads::isShown);
            assertEquals("offline", AppConfig.playingListKey);
            assertEquals(deviceFiles.get(0).getPath(), AppConfig.playingSongs.get(0).getFilePath());
            assertEquals(3, AppConfig.playingSongs.size());
            assertTrue(shows(main.findViewById(R.id.ll_mini_player), "Boat Song"));
            downloads.performClick();
            next(DownloadActivity.class);
            root(main).findViewById(R.id.btn_empty_music_lib).performClick();
            next(OfflineMusicActivity.class);
            // Gives any background request time to reach the counter before the final check.
            Thread.sleep(300);
            idle();
            assertEquals(0, calls.get());
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not leak
            // into later tests.
            counter.stop(0);
        }
    }

    // ---- rules and branches ----

    @Test
    public void downloadsAskForStorageThenOpenOnGrantOrToastOnDenial() {
        start();
        drawer(R.id.nav_allsongs);
        rowMenu(root(main), "Night Market", R.string.adapter_download);
        // The first request comes from the row's Download option. Opening the Downloads drawer
        // item asks again and does not add the downloads fragment until an answer arrives.
        assertEquals(STORAGE[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        drawer(R.id.nav_downloads);
        assertEquals(STORAGE[0], shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(main.getSupportFragmentManager().findFragmentByTag(context.getString(R.string.downloads)));
        // Request code 1 is the code both screens are answered with here. A denial only shows the
        // toast.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(context.getString(R.string.err_cannot_use_features), ShadowToast.getTextOfLatestToast());
        shadowOf(app).grantPermissions(STORAGE);
        // The shadow grant comes first so the screen can then read storage. The list is empty, so
        // it shows the no-songs message.
        main.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shows(root(main), context.getString(R.string.err_no_songs_found)));

        shadowOf(app).denyPermissions(STORAGE);
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(STORAGE[0], shadowOf(downloads).getLastRequestedPermission().requestedPermissions[0]);
        // The result says granted while the shadow still denies, and the screen opens its empty
        // list from that result alone.
        downloads.onRequestPermissionsResult(1, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> shows(root(downloads), context.getString(R.string.err_no_songs_found)));
        assertTrue(new DownloadManager(context).getDownloads().isEmpty());
    }

    @Test
    public void downloadWhoseFileIsGoneIsNotListedAndTheFilterNarrowsTheList() {
        shadowOf(app).grantPermissions(STORAGE);
        start();
        download("Mingalaba Love");
        download("Night Market");
        // The third download's file is deleted right after it is recorded, so its record now
        // points at a missing file.
        assertTrue(download("Sule Pagoda Road").delete());
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        row(root(downloads), "Mingalaba Love");
        assertTrue(shows(root(downloads), "Night Market"));
        assertFalse(shows(root(downloads), "Sule Pagoda Road"));
        // The lowercase query still keeps "Night Market", so the filter ignores case.
        search(downloads, "market");
        waitFor(() -> !shows(root(downloads), "Mingalaba Love"));
        row(root(downloads), "Night Market").performClick();
        assertPlays("Night Market");
        // The queue holds both listed downloads, "Mingalaba Love" included despite the filter,
        // while the download whose file is gone stays out.
        assertEquals(2, AppConfig.playingSongs.size());
    }

    @Test
    public void downloadsOpenedAgainAfterAnotherDownloadPlayTheTappedSong() {
        shadowOf(app).grantPermissions(STORAGE);
        start();
        download("Night Market");
        DownloadActivity first = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        row(root(first), "Night Market").performClick();
        assertPlays("Night Market");
        download("Mingalaba Love");
        DownloadActivity again = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        row(root(again), "Mingalaba Love").performClick();
        assertPlays("Mingalaba Love");
        assertEquals(2, AppConfig.playingSongs.size());
    }

    @Test
    public void blankPlaylistNameIsRefusedAndDeletingAPlaylistDropsItsSongs() {
        start();
        drawer(R.id.nav_myplaylist);
        // A name of only spaces is refused: the dialog stays open and nothing is stored.
        Dialog dialog = createPlaylist(main, "   ");
        assertTrue(dialog.isShowing());
        DownloadManager store = new DownloadManager(context);
        assertTrue(store.getPlaylists(true).isEmpty());
        createPlaylist(main, "Mix");
        createPlaylist(main, "Chill");
        // "mi" keeps "Mix" and drops "Chill", which again needs case-insensitive matching.
        search(main, "mi");
        waitFor(() -> !shows(root(main), "Chill"));
        // Mix is the first stored playlist because it was created first. The search narrows only
        // the screen, not the store.
        Playlist mix = store.getPlaylists(true).get(0);
        store.addSongToPlaylist(mix.getId(), store.getDeviceSongs().get(0));
        rowMenu(root(main), "Mix", R.string.adapter_delete);
        assertEquals(1, store.getPlaylists(true).size());
        // Deleting the playlist also removes the song that was added straight through the store.
        assertTrue(store.getPlaylistSongs(mix.getId()).isEmpty());
    }

    @Test
    public void libraryFromTheCentreButtonLoadsTabsWhenShownAndKeepsDevicePlaylists() {
        start();
        ViewGroup bar = main.findViewById(R.id.space);
        // The centre button is the only ImageButton among the bar's children.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        OfflineMusicActivity library = next(OfflineMusicActivity.class);
        ViewPager pager = library.findViewById(R.id.vp_offline);
        idle();
        // With the albums tab shown, the artist list is still empty, so each tab loads only when
        // it is first shown.
        assertTrue(AppConfig.artistList.isEmpty());
        pager.setCurrentItem(1);
        tap(row(library.findViewById(R.id.rv_cat), "Ko Ko"));
        SongByOfflineActivity artist = next(SongByOfflineActivity.class);
        row(root(artist), "Floating Garden");
        // The artist screen filters by artist id: "Mandalay Rain" has artist 21, though its artist
        // text is also "Ko Ko".
        assertFalse(shows(root(artist), "Mandalay Rain"));
        pager.setCurrentItem(2);
        createPlaylist(library, "Evening");
        // The artist screen is still live, so its row menu can add "Boat Song" to the library's
        // new "Evening" playlist.
        rowMenu(root(artist), "Boat Song", R.string.adapter_add_to_playlist);
        chooseInDialog(0);
        row(library.findViewById(R.id.rv_myplaylist), "Evening").performClick();
        SongByOFFPlaylistActivity playlist = next(SongByOFFPlaylistActivity.class);
        row(root(playlist), "Boat Song").performClick();
        assertPlays("Boat Song");
        assertEquals(1, AppConfig.playingSongs.size());
        // Back from the far tab, whose view the pager made again, the albums show again.
        pager.setCurrentItem(0);
        row(library.findViewById(R.id.rv_albums), "Inle Lake");
    }

    // ---- helpers ----

    private void start() {
        main = launchMain();
        idle();
    }

    private void idle() {
        // A wait whose condition always holds. It lets the main thread run whatever waitFor runs
        // before its first check.
        waitFor(() -> true);
    }

    private static View root(Activity activity) {
        // The decor view covers the whole window, including the toolbar, the drawer and the mini
        // player.
        return activity.getWindow().getDecorView();
    }

    /** Taps a drawer item. */
    private void drawer(int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        idle();
    }

    /** Fetches a server song from the drawer's All songs through its row's Download option. */
    private File download(String title) {
        // The file is expected at external storage / app name / "musics" / title.mp3, for example
        // ".../<app name>/musics/Night Market.mp3". The wait ends once DownloadManager holds a
        // record with that path, so callers get the path only after the download has been
        // recorded.
        drawer(R.id.nav_allsongs);
        rowMenu(root(main), title, R.string.adapter_download);
        File file = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_name) + "/musics/" + title + ".mp3");
        waitFor(() -> new DownloadManager(context).getDownloads().stream()
                .anyMatch(s -> file.getPath().equals(s.getFilePath())));
        return file;
    }

    /** The shown list row (waited for) holding a text view with exactly this text. */
    private View row(View root, String text) {
        // The search runs again after the wait, because the lambda can only report whether a row
        // exists.
        waitFor(() -> findRow(root, text) != null);
        return findRow(root, text);
    }

    /**
     * Depth-first search that skips every subtree that is not shown. A matching text view is
     * walked up to its ancestor sitting directly under a RecyclerView, and that ancestor is the
     * row. A match outside any RecyclerView, such as a toolbar title, gives null for that branch,
     * so the search moves on to the next sibling.
     */
    private static View findRow(View view, String text) {
        if (!view.isShown()) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            while (view.getParent() instanceof View && !(view.getParent() instanceof RecyclerView)) {
                view = (View) view.getParent();
            }
            return view.getParent() instanceof RecyclerView ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findRow(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps a grid cell whose list reads taps from touches. */
    private void tap(View cell) {
        RecyclerView list = (RecyclerView) cell.getParent();
        // Left and top are relative to the parent, which is the list, so this is the cell's centre
        // in list coordinates. For example, a cell at (0,0) sized 200x300 is tapped at (100,150).
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up follows the down 10 ms later at the same point, so the list sees a short tap
        // rather than a long press or a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Opens a row's options and picks one. */
    private void rowMenu(View root, String title, int option) {
        row(root, title).findViewById(R.id.tv_row_more).performClick();
        idle();
        // The row's more button opens a popup window. Its list holds MenuItems, and every item
        // whose title equals the option's string is clicked.
        ListView list = findList(shadowOf(app).getLatestPopupWindow().getContentView());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (context.getString(option).equals(((MenuItem) list.getAdapter().getItem(i)).getTitle().toString())) {
                list.performItemClick(null, i, i);
            }
        }
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        // Depth-first search. Null when no ListView is found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void chooseInDialog(int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView()
                .performItemClick(null, position, position);
        idle();
    }

    /** Adds a playlist through the screen's add button and dialog; returns the dialog. */
    private Dialog createPlaylist(Activity activity, String name) {
        // The dialog is returned so a caller can check whether it stayed open after a refused
        // name.
        activity.findViewById(R.id.button_add_myplaylist).performClick();
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_dialog_addplay)).setText(name);
        dialog.findViewById(R.id.button_addplay_add).performClick();
        idle();
        return dialog;
    }

    /** Types into the screen's search box and submits. */
    private void search(Activity activity, String text) {
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // The action view must be expanded before its SearchView takes a query. Passing true
        // submits it, as pressing search would.
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(text, true);
        idle();
    }

    private <T extends Activity> T next(Class<T> type) {
        // Pops the next started activity intent, so each start is consumed once and the order of
        // calls matters. It then builds that activity with the same intent and its extras, taken
        // through create, start and resume.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private void assertPlays(String title) {
        // Also pops the next started service intent, so a play that was never checked would be
        // found by a later call instead of the expected one.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(PlayerService.class.getName(), service.getComponent().getClassName());
        assertEquals("action.ACTION_PLAY", service.getAction());
        assertEquals(title, AppConfig.playingSongs.get(AppConfig.playPosition).getName());
    }
}
