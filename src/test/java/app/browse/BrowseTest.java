/*
 * Drives MainActivity and the song-list activities under Robolectric against MusicServer, the way
 * a user does. Tests tap rows with real touch events, pick drawer items, switch the bottom bar,
 * type into the toolbar search box and scroll lists until more pages come. Each test starts with
 * home() and finds screens by waiting for a visible fragment tagged with the screen's title. The
 * second group covers dialogs from version answers, lost network, a stopped server and pages asked
 * for offline. network() switches the active network that the ConnectivityManager shadow reports.
 */
package app.browse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.myanmarmusic.SongByServerPlaylistActivity;
import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.ArrayList;

import app.AppTestCase;
import app.adapter.AlbumAdapter;
import app.async.model.Playlist2;
import app.async.model.Song;
import app.async.model.UserProfile;
import musicserver.MusicServer;

/** The browse screens, each reached from the app's start as a user reaches it. */
public class BrowseTest extends AppTestCase {
    /**
     * Set by home() or launchMain(); every helper reads screens, the toolbar and the action bar
     * title from it.
     */
    private MainActivity main;

    // ---- what a user does ----

    @Test
    public void bottomBarSwitchesTabsAndCentreOpensLibrary() {
        // Recent songs are stored before home(), so the home screen is built with them already
        // there.
        DownloadManager store = new DownloadManager(context);
        store.addRecentSong(song("1", "Mingalaba Love"));
        store.addRecentSong(song("7", "Golden Land"));
        store.addRecentSong(song("9", "Water Festival"));
        home();
        assertTrue(main.findViewById(R.id.ll_recent).isShown());
        main.findViewById(R.id.tv_home_recent_all).performClick();
        waitFor(() -> shows(screen("Recently Played"), "Golden Land"));
        assertEquals("Recently Played", title());
        // The bottom bar is switched by index: 2 brings Categories and 3 Latest, as the waits
        // show, and 0 returns Home.
        DashboardFragment.navigationView.changeCurrentItem(2);
        waitFor(() -> shows(screen("Categories"), "Myanmar Pop"));
        DashboardFragment.navigationView.changeCurrentItem(3);
        waitFor(() -> shows(screen("Latest"), "Last Bus Home"));
        DashboardFragment.navigationView.changeCurrentItem(0);
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
        assertEquals("Home", title());
        // The centre button is one of the bar's ImageButton children, so clicking each ImageButton
        // presses it; the last started activity must then be the offline library.
        ViewGroup bar = DashboardFragment.navigationView;
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (bar.getChildAt(i) instanceof ImageButton) {
                bar.getChildAt(i).performClick();
            }
        }
        assertEquals(OfflineMusicActivity.class.getName(), lastStarted().getComponent().getClassName());
    }

    @Test
    public void homeRowsPlayAndOpenTheirScreens() {
        home();
        assertTrue(shows(main.findViewById(R.id.viewPager_home), "New Releases"));
        assertTrue(shows(main.findViewById(R.id.ll_albums), "Road to Pyin Oo Lwin"));
        // No recent songs were stored in this test, so the recent row stays hidden.
        assertFalse(main.findViewById(R.id.ll_recent).isShown());
        // Row 1 rather than 0, so the check also shows that playPosition follows the tapped row.
        tap(main.findViewById(R.id.rv_home_songs), 1);
        // Playing is asked for by starting a service with this action, which Robolectric records
        // instead of running.
        assertEquals("action.ACTION_PLAY", shadowOf(main).getNextStartedService().getAction());
        assertEquals("Padauk Flower", AppConfig.playingSongs.get(AppConfig.playPosition).getName());
        tap(main.findViewById(R.id.rv_home_albums), 0);
        Intent album = lastStarted();
        assertEquals("Albums", album.getStringExtra("type"));
        assertEquals("Road to Pyin Oo Lwin", album.getStringExtra("name"));
        ((View) withText(main.findViewById(R.id.viewPager_home), "New Releases").getParent()).performClick();
        // The banner is opened through the parent of its title text; its intent carries the
        // banner's three songs.
        Intent banner = lastStarted();
        assertEquals("Banner", banner.getStringExtra("type"));
        assertEquals(3, ((ArrayList<?>) banner.getSerializableExtra("songs")).size());
        tap(main.findViewById(R.id.rv_home_artist), 0);
        waitFor(() -> shows(screen("Albums"), "No albums found"));
        assertTrue(shows(screen("Albums"), "Chan Thar"));
        back("Home");
        // Each "all" link must open its titled screen with its expected first row, and back()
        // returns to Home before the next link.
        int[] links = {R.id.tv_home_artist_all, R.id.tv_home_albums_all, R.id.tv_home_songs_all};
        String[] titles = {"Artist", "Albums", "All Songs"};
        String[] firsts = {"Sai Htoo", "Yangon Nights", "Mingalaba Love"};
        for (int i = 0; i < links.length; i++) {
            main.findViewById(links[i]).performClick();
            // Copied into effectively final locals, so the lambda below can use them.
            String title = titles[i], first = firsts[i];
            waitFor(() -> shows(screen(title), first));
            assertEquals(title, title());
            back("Home");
        }
    }

    @Test
    public void searchShowsAllKindsWithCountsAndOpensEachSearch() {
        home();
        // true submits the query, which opens the search screen tagged "Search".
        searchBox().setQuery("an", true);
        View search = screen("Search");
        waitFor(() -> shows(search, "Chan Thar"));
        // Each heading's count is shown in brackets beside it.
        assertEquals("(5)", text(search, R.id.tv_search_songs_tot));
        assertEquals("(1)", text(search, R.id.tv_search_artist_tot));
        assertEquals("(5)", text(search, R.id.tv_search_albums_tot));
        search.findViewById(R.id.tv_search_songs_all).performClick();
        // secondPage scrolls until at least 7 rows have come, so paging must go past the first
        // answer.
        secondPage(screen("Search Songs"), R.id.rv_latest, 7);
        back("Search");
        search.findViewById(R.id.tv_search_albums).performClick();
        secondPage(screen("Search Albums"), R.id.rv_albums, 6);
        back("Search");
        searchBox().setQuery("a", true);
        waitFor(() -> shows(search, "Sai Htoo"));
        search.findViewById(R.id.tv_search_artist).performClick();
        // The exact 6 after paging shows that the list stops at its end instead of repeating rows.
        assertEquals(6, secondPage(screen("Search Artist"), R.id.rv_cat, 6).getAdapter().getItemCount());
        back("Search");
        // The answer to a query that a newer one replaced while it was on its way is dropped.
        SearchView box = searchBox();
        box.setQuery("an", true);
        box.setQuery("zzz", true);
        waitFor(() -> shows(search, "No data found"));
        // pause gives the older answer time to arrive, so the checks below would catch it
        // replacing the newer one.
        pause();
        assertTrue(shows(search, "No data found"));
        assertFalse(shows(search, "Chan Thar"));
    }

    @Test
    public void albumsArePagedSearchedAndOpened() {
        home();
        drawer(R.id.nav_albums);
        // The grid must page to at least ten albums before it is used.
        RecyclerView grid = secondPage(screen("Albums"), R.id.rv_albums, 10);
        searchBox().setQuery("in", true);
        waitFor(() -> shows(screen("Search Albums"), "Inle Lake"));
        back("Albums");
        // Row 1 holds the album with id "2", so the intent carries the row's own id, not its
        // index.
        tap(grid, 1);
        Intent open = lastStarted();
        assertEquals(SongByCatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Albums", open.getStringExtra("type"));
        assertEquals("2", open.getStringExtra("id"));
    }

    @Test
    public void artistsArePagedSearchedAndOpenTheirAlbumsAndSongs() {
        home();
        drawer(R.id.nav_artist);
        RecyclerView grid = secondPage(screen("Artist"), R.id.rv_cat, 10);
        searchBox().setQuery("in", true);
        View found = screen("Search Artist");
        waitFor(() -> shows(found, "Phyu Win"));
        // Typed on, the answer to the query that the next one replaced is dropped.
        SearchView box = searchBox();
        // false only changes the text, as typing does, without submitting.
        box.setQuery("a", false);
        box.setQuery("in", false);
        waitFor(() -> shows(found, "Phyu Win"));
        pause();
        // A name that matches "a" but not "in" would show only if the older answer had won.
        assertFalse(shows(found, "Sai Htoo"));
        back("Artist");
        tap(grid, 0);
        View albums = screen("Albums");
        assertEquals("Albums", title());
        secondPage(albums, R.id.rv_albums, 6);
        assertTrue(shows(albums, "Sai Htoo"));
        albums.findViewById(R.id.ll_artist_all_songs).performClick();
        Intent all = lastStarted();
        assertEquals("Artist", all.getStringExtra("type"));
        assertEquals("Sai Htoo", all.getStringExtra("name"));
    }

    @Test
    public void categoriesArePagedFilteredAndOpened() {
        home();
        DashboardFragment.navigationView.changeCurrentItem(2);
        View categories = screen("Categories");
        RecyclerView grid = secondPage(categories, R.id.rv_cat, 6);
        // Categories filter in place as the text changes; no new screen is opened.
        searchBox().setQuery("rock", false);
        // Waits for a non-matching row to go, then checks that the matching one stayed.
        waitFor(() -> !shows(categories, "Myanmar Pop"));
        assertTrue(shows(categories, "Myanmar Rock"));
        tap(grid, 0);
        Intent open = lastStarted();
        assertEquals("Categories", open.getStringExtra("type"));
        assertEquals("Myanmar Rock", open.getStringExtra("name"));
    }

    @Test
    public void latestAndFavouritesArePagedAndFiltered() {
        home();
        DashboardFragment.navigationView.changeCurrentItem(3);
        View latest = screen("Latest");
        secondPage(latest, R.id.rv_latest, 10);
        searchBox().setQuery("bus", true);
        waitFor(() -> !shows(latest, "Strawberry Hills"));
        assertTrue(shows(latest, "Last Bus Home"));
        // A user is put into AppConfig directly, without a login, before favourites are opened.
        AppConfig.currentUser = new UserProfile("1", "Aung Aung", "aung@example.com", "", "", "secret1");
        AppConfig.isLogged = true;
        drawer(R.id.nav_favourite);
        View favourites = screen("Favourite");
        secondPage(favourites, R.id.rv_latest, 6);
        searchBox().setQuery("golden", false);
        waitFor(() -> !shows(favourites, "Mingalaba Love"));
        assertTrue(shows(favourites, "Golden Land"));
    }

    @Test
    public void allSongsArePaged() {
        home();
        drawer(R.id.nav_allsongs);
        View all = screen("All Songs");
        assertEquals("All Songs", title());
        secondPage(all, R.id.rv_latest, 10);
        assertTrue(shows(all, "Mingalaba Love"));
    }

    @Test
    public void serverPlaylistsArePagedFilteredAndOpenTheirSongs() {
        home();
        drawer(R.id.nav_playlist);
        View playlists = screen("Playlist");
        RecyclerView grid = secondPage(playlists, R.id.rv_albums, 7);
        searchBox().setQuery("drive", false);
        waitFor(() -> !shows(playlists, "Rainy Day"));
        tap(grid, 0);
        Intent open = lastStarted();
        assertEquals(SongByServerPlaylistActivity.class.getName(), open.getComponent().getClassName());
        // Robolectric only records the started intent, so the activity is built from it here.
        SongByServerPlaylistActivity songs = Robolectric.buildActivity(SongByServerPlaylistActivity.class, open).setup().get();
        View root = songs.getWindow().getDecorView();
        secondPage(root, R.id.rv_song_by_playlist, 7);
        // Waits until the count label reads the full paged total, not just the first answer's
        // size.
        waitFor(() -> "7 Songs".equals(text(root, R.id.tv_playlist_no_song)));
        assertTrue(shows(root, "Mingalaba Love"));
    }

    @Test
    public void songListsOfEachKindArePagedFilteredAndPlay() {
        home();
        ((View) withText(main.findViewById(R.id.viewPager_home), "New Releases").getParent()).performClick();
        View banner = open(lastStarted());
        waitFor(() -> shows(banner, "Strawberry Hills"));
        DashboardFragment.navigationView.changeCurrentItem(2);
        tap(secondPage(screen("Categories"), R.id.rv_cat, 6), 0);
        SongByCatActivity category = Robolectric.buildActivity(SongByCatActivity.class, lastStarted()).setup().get();
        RecyclerView list = secondPage(category.getWindow().getDecorView(), R.id.rv_song_by_cat, 11);
        searchBox(category).setQuery("golden", false);
        // Filtering down to one row and tapping row 0 shows that the played song is the filtered
        // row, not row 0 of the full list.
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        tap(list, 0);
        assertEquals("action.ACTION_PLAY", shadowOf(category).getNextStartedService().getAction());
        assertEquals("Golden Land", AppConfig.playingSongs.get(AppConfig.playPosition).getName());
        // The playing list's key is "cat" followed by the category name.
        assertEquals("catMyanmar Pop", AppConfig.playingListKey);
        // Each entry gives the type, id and name extras and a title expected on that screen; the
        // artist entry passes an empty id.
        String[][] kinds = {{"Albums", "7", "Padauk Flower", "April Heat"}, {"Artist", "", "Sai Htoo", "Night Market"},
                {"Playlist", "2", "Rainy Day", "Thunder Heart"}};
        for (String[] kind : kinds) {
            Intent intent = new Intent(context, SongByCatActivity.class)
                    .putExtra("type", kind[0]).putExtra("id", kind[1]).putExtra("name", kind[2]);
            View root = open(intent);
            waitFor(() -> shows(root, kind[3]));
        }
    }

    @Test
    public void drawerOpensTitledScreensAndBackGoesInOrder() {
        // "-2" brings the notice dialog that the back steps below must close after the drawer;
        // storage permission is granted before launch.
        server.setVersion("-2", false, "Maintenance tonight");
        shadowOf((Application) context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        home();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog notice = ShadowDialog.getLatestDialog();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The first back closes the drawer and leaves the dialog showing; the second back closes
        // the dialog.
        drawer.openDrawer(GravityCompat.START);
        // settle draws frames, so the drawer's animation runs to its end before the state is read.
        settle();
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        main.onBackPressed();
        settle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertTrue(notice.isShowing());
        main.onBackPressed();
        assertFalse(notice.isShowing());
        int[] items = {R.id.nav_favourite, R.id.nav_artist, R.id.nav_allsongs, R.id.nav_downloads,
                R.id.nav_playlist, R.id.nav_myplaylist, R.id.nav_albums};
        String[] titles = {"Favourite", "Artist", "All Songs", "Downloads", "Playlist", "My Playlist", "Albums"};
        for (int i = 0; i < items.length; i++) {
            drawer(items[i]);
            screen(titles[i]);
            assertEquals(titles[i], title());
        }
        // Searching from Albums opens Search Albums on top of it, which is why back later lands on
        // Albums.
        searchBox().setQuery("in", true);
        screen("Search Albums");
        SlidingUpPanelLayout panel = main.findViewById(R.id.sliding_layout);
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        settle();
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.getPanelState());
        // With the player panel expanded, back collapses it before it pops any screen.
        main.onBackPressed();
        settle();
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.getPanelState());
        back("Albums");
        back("Home");
        // Back on Home asks for confirmation instead of leaving.
        main.onBackPressed();
        idle();
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Are you sure you want to exit?"));
        drawer(R.id.nav_home);
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
        assertEquals("Home", title());
    }

    // ---- rules and error paths ----

    @Test
    public void versionAnswersShowUnauthorisedAndNoticeDialogs() {
        // "-1" shows the unauthorised dialog with the server's message, and "-2" shows a notice
        // titled with the app's name.
        server.setVersion("-1", false, "This build is blocked");
        home();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, "Unauthorised access"));
        assertTrue(shows(dialog, "This build is blocked"));
        // Cleared, so the second wait sees the new dialog, not the first one.
        ShadowDialog.reset();
        server.setVersion("-2", false, "Maintenance tonight");
        home();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(shows(dialog, "Myanmar Music"));
        assertTrue(shows(dialog, "Maintenance tonight"));
    }

    @Test
    public void noInternetPanelOffersDownloadsLibraryAndRetry() {
        // The network is off before launch, so the home screen shows the empty panel instead of
        // loading.
        network(false);
        main = launchMain();
        View panel = main.findViewById(R.id.fl_empty);
        waitFor(() -> shows(panel, "Retry"));
        panel.findViewById(R.id.btn_empty_downloads).performClick();
        assertEquals(DownloadActivity.class.getName(), lastStarted().getComponent().getClassName());
        panel.findViewById(R.id.btn_empty_music_lib).performClick();
        assertEquals(OfflineMusicActivity.class.getName(), lastStarted().getComponent().getClassName());
        drawer(R.id.nav_allsongs);
        View all = screen("All Songs");
        waitFor(() -> shows(all, "No internet connection"));
        // Retry reloads the list only once the network is back.
        network(true);
        all.findViewById(R.id.btn_empty_try).performClick();
        waitFor(() -> shows(all, "Mingalaba Love"));
        back("Home");
        // The home panel's own retry then loads Home.
        main.findViewById(R.id.btn_empty_try).performClick();
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
    }

    @Test
    public void stoppedServerShowsServerErrorPanelUntilRetry() {
        home();
        // The port is kept so the server can come back at the same address that the app saved.
        int port = server.port();
        server.stop();
        drawer(R.id.nav_allsongs);
        View all = screen("All Songs");
        waitFor(() -> shows(all, "Server error, please try again"));
        server = MusicServer.start(port);
        all.findViewById(R.id.btn_empty_try).performClick();
        waitFor(() -> shows(all, "Mingalaba Love"));
    }

    @Test
    public void homeShowsServerErrorAndNoInternetUntilRetryLoadsIt() {
        int port = server.port();
        server.stop();
        main = launchMain();
        View panel = main.findViewById(R.id.fl_empty);
        // A stopped server gives the server-error text; with the network off, a retry shows the
        // no-internet text at once, with no wait.
        waitFor(() -> shows(panel, "Server error, please try again"));
        network(false);
        panel.findViewById(R.id.btn_empty_try).performClick();
        assertTrue(shows(panel, "No internet connection"));
        network(true);
        server = MusicServer.start(port);
        panel.findViewById(R.id.btn_empty_try).performClick();
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
        assertFalse(panel.isShown());
    }

    @Test
    public void albumSearchPagesEachQueryToItsEnd() {
        home();
        drawer(R.id.nav_albums);
        String[] queries = {"an", "a"};
        // The full count for each query, which the grid must reach and stop at.
        int[] totals = {6, 12};
        for (int i = 0; i < queries.length; i++) {
            searchBox().setQuery(queries[i], true);
            RecyclerView grid = screen("Search Albums").findViewById(R.id.rv_albums);
            // Scrolls until the loading row is gone: the last page has come.
            waitFor(() -> {
                AlbumAdapter albums = (AlbumAdapter) grid.getAdapter();
                int count = albums == null ? 0 : albums.getItemCount();
                grid.scrollToPosition(Math.max(count - 1, 0));
                // When the last row is still full width, a loading row is there, so the scrolling
                // goes on.
                return count > 0 && !albums.isFullWidth(count - 1);
            });
            assertEquals(totals[i], grid.getAdapter().getItemCount());
        }
    }

    @Test
    public void pageAskedForOfflineComesAfterReconnect() {
        home();
        // Each screen is opened offline in turn: the two bottom-bar tabs, favourites with a user
        // set, artists and one artist's albums, then albums and album search.
        pageAfterReconnect(() -> DashboardFragment.navigationView.changeCurrentItem(2), "Categories", R.id.rv_cat);
        pageAfterReconnect(() -> DashboardFragment.navigationView.changeCurrentItem(3), "Latest", R.id.rv_latest);
        AppConfig.currentUser = new UserProfile("1", "Aung Aung", "aung@example.com", "", "", "secret1");
        AppConfig.isLogged = true;
        pageAfterReconnect(() -> drawer(R.id.nav_favourite), "Favourite", R.id.rv_latest);
        RecyclerView artists = pageAfterReconnect(() -> drawer(R.id.nav_artist), "Artist", R.id.rv_cat);
        pageAfterReconnect(() -> tap(artists, 0), "Albums", R.id.rv_albums);
        pageAfterReconnect(() -> drawer(R.id.nav_albums), "Albums", R.id.rv_albums);
        pageAfterReconnect(() -> searchBox().setQuery("a", true), "Search Albums", R.id.rv_albums);
        // Turned off before building, as the Runnable overload does, because these screens are
        // separate activities built here.
        network(false);
        pageAfterReconnect(open(new Intent(context, SongByCatActivity.class).putExtra("type", "Categories")
                .putExtra("id", "1").putExtra("name", "Myanmar Pop")), R.id.rv_song_by_cat);
        network(false);
        // The playlist screen is given a Playlist2 whose cover points at the test server.
        View playlist = Robolectric.buildActivity(SongByServerPlaylistActivity.class, new Intent(context,
                SongByServerPlaylistActivity.class).putExtra("item", new Playlist2("1", "Morning Drive", server.url() + "media/cover1.png", "")))
                .setup().get().getWindow().getDecorView();
        pageAfterReconnect(playlist, R.id.rv_song_by_playlist);
        // The loading row of the page that did not come went with it: the seven songs are all.
        pause();
        assertEquals("7 Songs", text(playlist, R.id.tv_playlist_no_song));
    }

    // ---- helpers ----

    private void home() {
        main = launchMain();
        waitFor(() -> main.findViewById(R.id.ll_home).isShown());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the drawer and panel animations run, frame by frame as the display draws them. */
    private void settle() {
        // 60 frames of 20 ms give the animations 1.2 s of looper time, with a draw after each
        // step.
        View root = main.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 60; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            root.draw(new Canvas(bitmap));
        }
    }

    /** The view of the screen with that tag (its title), once it shows. */
    private View screen(String tag) {
        waitFor(() -> {
            // Screens are tagged with their titles, so a test must know a screen's title to reach
            // it.
            Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
            // isVisible, not just found: a fragment that was replaced or hidden does not count.
            return f != null && f.isVisible();
        });
        return main.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(main.getSupportActionBar().getTitle());
    }

    private void drawer(int item) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        // Calls the activity's handler directly with the menu item, as a tap on the drawer entry
        // would.
        main.onNavigationItemSelected(nav.getMenu().findItem(item));
        idle();
    }

    /** Back pops the top screen; the title is then the one given. */
    private void back(String title) {
        main.onBackPressed();
        idle();
        assertEquals(title, title());
    }

    private SearchView searchBox() {
        return searchBox(main);
    }

    /** The toolbar's search box, opened as a tap on its icon does. */
    private SearchView searchBox(AppCompatActivity activity) {
        // Rebuilding the menu gives the current screen's toolbar items, and idle lets that happen
        // before the item is looked up.
        activity.invalidateOptionsMenu();
        idle();
        MenuItem item = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_search);
        // Expanding the action view is what a tap on the icon does; setQuery on the returned box
        // then acts as typing.
        item.expandActionView();
        return (SearchView) item.getActionView();
    }

    /** Scrolls the list to its end until it holds at least total rows (paging), then back to the top. */
    private RecyclerView secondPage(View root, int id, int total) {
        RecyclerView list = root.findViewById(id);
        waitFor(() -> {
            int count = list.getAdapter() == null ? 0 : list.getAdapter().getItemCount();
            // Scrolling to the last row on each pass keeps the end in view, so a scroll listener
            // can ask for the next page as rows come.
            list.scrollToPosition(Math.max(count - 1, 0));
            return count >= total;
        });
        // Back to the top, so a following tap finds row 0 laid out.
        list.scrollToPosition(0);
        idle();
        return list;
    }

    /** A finger tap on the row at the position. */
    private void tap(RecyclerView list, int position) {
        // Waits until the row is laid out, because a row off screen has no view holder.
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // The row's centre, in the list's own coordinates, which dispatchTouchEvent on the list
        // expects.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // DOWN and then UP at the same point 50 ms later is a single tap to a GestureDetector.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    private Intent lastStarted() {
        Intent last = null, next;
        // Drains Robolectric's queue of started activities, so the next call sees only later ones;
        // gives null when none were started.
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            last = next;
        }
        return last;
    }

    /** Starts a song list screen and returns its window's view. */
    private View open(Intent intent) {
        return Robolectric.buildActivity(SongByCatActivity.class, intent).setup().get().getWindow().getDecorView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static TextView withText(View view, String text) {
        // contentEquals compares against the CharSequence as it is; the search is depth-first and
        // the first match wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private void network(boolean connected) {
        // A Wi-Fi network marked available, connected or disconnected to match the flag.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(context.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    /** Opens a screen offline, then as below. */
    private RecyclerView pageAfterReconnect(Runnable open, String tag, int id) {
        network(false);
        open.run();
        // screen waits for the fragment to show, and its view goes to the View overload.
        return pageAfterReconnect(screen(tag), id);
    }

    /**
     * On a list opened offline, Retry brings the first page while the network drops again, so
     * scrolling to the end asks for the next page without a network. Once it is back, a new drag
     * loads that page (more rows, or the last page takes the loading row away).
     */
    private RecyclerView pageAfterReconnect(View root, int id) {
        RecyclerView list = root.findViewById(id);
        // Opened offline, the list shows the empty panel with Retry.
        waitFor(() -> shows(root, "Retry"));
        network(true);
        root.findViewById(R.id.btn_empty_try).performClick();
        // Turned off straight after the click, so only the request made inside the click saw a
        // network.
        network(false);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        // Five scrolls to the end, each with an idle, let the list ask for its next page while
        // offline, which fails.
        for (int i = 0; i < 5; i++) {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            idle();
        }
        // The row count after the failed request, which may include a loading row.
        int offline = list.getAdapter().getItemCount();
        network(true);
        waitFor(() -> {
            // Each drag starts a new scroll, which lets a listener such as EndlessScrollListener
            // ask again after a request that brought nothing.
            drag(list);
            // A different count either way means the page came: more rows, or fewer when the last
            // page removed the loading row.
            return list.getAdapter().getItemCount() != offline;
        });
        list.scrollToPosition(0);
        return list;
    }

    /** Lets the answers still on their way come (the server is on this machine). */
    private void pause() {
        long end = System.currentTimeMillis() + 500;
        // waitFor idles the looper while it waits, so answers that arrive are handled rather than
        // left queued.
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** A finger drag up the list, as a user starts a new scroll. */
    private void drag(RecyclerView list) {
        float x = list.getWidth() / 2f, y = list.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // A 60-pixel move up is meant to go past the touch slop, so the list takes it as the start
        // of a drag.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, y - 60, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y - 60, 0));
        idle();
    }

    private static Song song(String id, String title) {
        // Only the id and title vary between songs; the other fields are fixed filler.
        return new Song(id, "1", "Myanmar Pop", "Sai Htoo", "", "", "", title, "", "0", "0", "0", "0", false);
    }

}
