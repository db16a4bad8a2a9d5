/*
 * Checks playback through the real PlayerService under Robolectric. An app click only records a
 * started-service intent, and runService hands that intent to the test's one ServiceController and
 * runs the main looper. Every media source reports a one-second length to the shadow player, so
 * endSong reaches a song's end by moving the main looper clock just past it. The assertions read
 * shared static state: the AppConfig queue, position and list key, and PlayerService.player's data
 * source. Sticky events are cleared after each test so the next one starts without them.
 */
package com.downloader.myanmarmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.AppTestCase;
import app.async.model.Playlist;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.EventBusHolder;

public class PlayerTest extends AppTestCase {
    /**
     * The length every source reports. endSong idles SONG_MS + 1 = 1001 ms, just past the end, so
     * the shadow player's completion runs.
     */
    private static final int SONG_MS = 1000;

    /** The one PlayerService of the test, run with each intent the app starts it with. */
    private ServiceController<PlayerService> service;

    @Before
    public void songsPlayForOneSecond() {
        // MediaInfo takes a duration and a preparation delay. A delay of 0 lets preparation finish
        // as soon as the looper runs.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 0));
    }

    @After
    public void stopPlayer() {
        if (service != null) {
            // The controller exists only if a test ran the service, and destroying it lets the
            // service end its playback.
            service.destroy();
        }
        // Sticky events stay on the bus after a test, and later subscribers would receive them on
        // registering.
        EventBusHolder.getInstance().removeAllStickyEvents();
    }

    @Test
    public void tappingTrendingSongPlaysItAndPanelShowsIt() {
        MainActivity activity = home();
        String title = tapRow(activity, R.id.rv_home_songs, 1);
        // The click only queued the play intent, so nothing plays until the service runs it.
        runService();
        assertTrue(PlayerService.player.isPlaying());
        assertPlaying(1);
        assertTrue(activity.findViewById(R.id.ll_mini_player).isShown());
        assertEquals(title, text(activity, R.id.tv_player_title));
    }

    @Test
    public void nextSongInSameListKeepsQueueAndMovesPosition() {
        MainActivity activity = home();
        tapRow(activity, R.id.rv_home_songs, 0);
        runService();
        // A copy, because the same shared list is compared after the second tap.
        ArrayList<Song> queue = new ArrayList<>(AppConfig.playingSongs);
        tapRow(activity, R.id.rv_home_songs, 1);
        // Checked before the service runs: tapping in the list already playing does not mark a new
        // playlist, so the queue stays and only the position moves.
        assertFalse(AppConfig.isNewPlayList);
        runService();
        assertEquals(queue, AppConfig.playingSongs);
        assertPlaying(1);
    }

    @Test
    public void songInAnotherListReplacesQueue() {
        MainActivity activity = home();
        tapRow(activity, R.id.rv_home_songs, 0);
        runService();
        tab(activity, "Latest");
        String title = tapRow(activity, R.id.rv_latest, 0);
        runService();
        // "lat" is the key for the Latest list, and its songs replace the home queue from position
        // 0.
        assertEquals("lat", AppConfig.playingListKey);
        assertEquals(title, AppConfig.playingSongs.get(0).getName());
        assertPlaying(0);
        assertEquals(title, text(activity, R.id.tv_player_title));
    }

    @Test
    public void endOfSongStartsNextAndListMarksIt() {
        MainActivity activity = home();
        tab(activity, "Latest");
        tapRow(activity, R.id.rv_latest, 0);
        runService();
        endSong();
        assertTrue(PlayerService.player.isPlaying());
        assertPlaying(1);
        // The song-changed event redraws the list's rows: the mark moves to the second row.
        assertEquals(View.GONE, row(activity, R.id.rv_latest, 0).findViewById(R.id.tv_row_playing).getVisibility());
        assertEquals(View.VISIBLE, row(activity, R.id.rv_latest, 1).findViewById(R.id.tv_row_playing).getVisibility());
    }

    @Test
    public void pauseAndPlayFromPanel() {
        MainActivity activity = home();
        tapRow(activity, R.id.rv_home_songs, 0);
        runService();
        activity.findViewById(R.id.iv_player_play).performClick();
        // Each panel click only starts the service with an intent, so it must be run before the
        // player's state changes.
        runService();
        assertFalse(PlayerService.player.isPlaying());
        activity.findViewById(R.id.iv_player_play).performClick();
        runService();
        assertTrue(PlayerService.player.isPlaying());
        assertPlaying(0);
    }

    @Test
    public void playedSongsAppearInRecentTabAndHomeRow() {
        MainActivity activity = home();
        tapRow(activity, R.id.rv_home_songs, 0);
        runService();
        // Two song ends after the first tap leave positions 0, 1 and 2 played, and those three
        // titles are gathered.
        endSong();
        endSong();
        ArrayList<String> titles = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            titles.add(AppConfig.playingSongs.get(i).getName());
        }
        tab(activity, "Recent");
        // The Recent tab shows its songs in a list with the rv_latest id.
        waitFor(() -> activity.findViewById(R.id.rv_latest).isShown());
        View recent = activity.findViewById(R.id.rv_latest);
        assertTrue(titles.stream().allMatch(t -> shows(recent, t)));
        // Home's recent row needs three songs.
        tab(activity, "Home");
        // ll_home can be null until the home content is back, hence the null check before isShown.
        waitFor(() -> activity.findViewById(R.id.ll_home) != null && activity.findViewById(R.id.ll_home).isShown());
        assertTrue(activity.findViewById(R.id.ll_recent).isShown());
        assertTrue(titles.stream().allMatch(t -> shows(activity.findViewById(R.id.rv_home_recent), t)));
    }

    @Test
    public void panelPlayBeforeAnythingPlaysStartsShownSong() {
        MainActivity activity = home();
        // Before anything plays, the panel already shows a song, and pressing play starts that
        // song at position 0 of the queue.
        String shown = text(activity, R.id.tv_player_title);
        activity.findViewById(R.id.iv_player_play).performClick();
        runService();
        assertTrue(PlayerService.player.isPlaying());
        assertPlaying(0);
        assertEquals(shown, AppConfig.playingSongs.get(0).getName());
    }

    @Test
    public void endOfLastSongStopsPlaying() {
        MainActivity activity = home();
        RecyclerView list = activity.findViewById(R.id.rv_home_songs);
        // With 5 rows, for example, this is 4. After its end the player stops and the position
        // stays at 4.
        int last = list.getAdapter().getItemCount() - 1;
        tapRow(activity, R.id.rv_home_songs, last);
        runService();
        endSong();
        assertFalse(PlayerService.player.isPlaying());
        assertPlaying(last);
    }

    @Test
    public void playlistEventMakesPlayerTakeLongerQueue() {
        MainActivity activity = home();
        RecyclerView list = activity.findViewById(R.id.rv_home_songs);
        int last = list.getAdapter().getItemCount() - 1;
        tapRow(activity, R.id.rv_home_songs, last);
        runService();
        // As a list does when a page arrives while it plays.
        Song added = AppConfig.playingSongs.get(0);
        // A copy of the first song is appended, and a Playlist event with empty fields tells the
        // player to take the longer queue. With 5 rows the queue becomes 6, so the end of song 4
        // starts song 5.
        AppConfig.playingSongs.add(added);
        EventBusHolder.getInstance().post(new Playlist("", "", null));
        endSong();
        assertTrue(PlayerService.player.isPlaying());
        assertPlaying(last + 1);
    }

    @Test
    public void closingMainStopsPlayerOnlyWhenNotPlaying() {
        ActivityController<MainActivity> playing = launch();
        tapRow(playing.get(), R.id.rv_home_songs, 0);
        runService();
        playing.pause().stop().destroy();
        // The play intent was already consumed by runService, so a start found here could only
        // come from closing. A playing song leaves none.
        assertNull(shadowOf(playing.get()).getNextStartedService());

        ActivityController<MainActivity> paused = launch();
        paused.get().findViewById(R.id.iv_player_play).performClick();
        runService();
        paused.pause().stop().destroy();
        // After the panel paused playback, closing the screen sends the stop action.
        assertEquals("action.ACTION_STOP", shadowOf(paused.get()).getNextStartedService().getAction());
    }

    /** Starts the app and waits for Home's trending row. */
    private MainActivity home() {
        MainActivity activity = launchMain();
        // The null check is needed because the trending list is not in the layout until Home's
        // content has loaded.
        waitFor(() -> activity.findViewById(R.id.rv_home_songs) != null
                && activity.findViewById(R.id.rv_home_songs).isShown());
        return activity;
    }

    /** As launchMain, keeping the controller to close the screen. */
    private ActivityController<MainActivity> launch() {
        // The package's launch intent, the one the launcher would send, so MainActivity starts as
        // on a real launch.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        waitFor(() -> controller.get().findViewById(R.id.rv_home_songs) != null
                && controller.get().findViewById(R.id.rv_home_songs).isShown());
        return controller;
    }

    /** Runs the service with the intent the app last started it with, as the system would. */
    private void runService() {
        // With no newer start, the intent is null.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (service == null) {
            // The service is created once and later intents reuse the same instance, so its state
            // carries across calls as for a started service. startCommand passes flags 0 and start
            // id 1, and the looper idle then runs posted work such as the player's prepared
            // callback.
            service = Robolectric.buildService(PlayerService.class, intent).create();
        } else {
            service.withIntent(intent);
        }
        service.startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void endSong() {
        // Moving the clock runs every task due by then, including the shadow player's completion
        // scheduled at the song's length.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SONG_MS + 1));
    }

    /** The player holds the queue's song at the position, and the position is the shared one. */
    private void assertPlaying(int position) {
        assertEquals(position, AppConfig.playPosition);
        // The shadow stores a string source as a DataSource, so converting the url the same way
        // makes the two comparable.
        assertEquals(DataSource.toDataSource(AppConfig.playingSongs.get(position).getUrl()),
                shadowOf(PlayerService.player).getDataSource());
    }

    private View row(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        // Waits until the adapter has more items than the position, then scrolls so that row gets
        // bound. A row that is off screen has no view holder to find.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        list.scrollToPosition(position);
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Taps a list's row; returns its title. */
    private String tapRow(Activity activity, int listId, int position) {
        View row = row(activity, listId, position);
        row.performClick();
        // The title is read from the tapped row's own text, the title the player is then expected
        // to show.
        return ((TextView) row.findViewById(R.id.tv_row_title)).getText().toString();
    }

    /** Taps the bottom bar's item. */
    private void tab(Activity activity, String name) {
        // The bar's touchable TextViews are its tabs, and the one whose text equals the name is
        // clicked.
        for (View view : activity.findViewById(R.id.space).getTouchables()) {
            if (view instanceof TextView && name.contentEquals(((TextView) view).getText())) {
                view.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
