/*
 * onStartCommand turns each intent action into a call. PLAY, NEXT and PREVIOUS first refresh the
 * queue through takeQueue, then call play. play resets the single static MediaPlayer and prepares
 * it asynchronously. onPrepared starts it, onCompletion moves on, and onError resets it. The
 * preparing and prepared flags track where the player is, so toggle knows whether it may pause or
 * resume. The service registers with the event bus in onCreate and unregisters in onDestroy.
 */
package com.downloader.myanmarmusic;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.util.ArrayList;

import app.async.model.Album;
import app.async.model.Playlist;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.EventBusHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Plays the play queue from AppConfig.playPosition: server songs (AppConfig.isOnline) from their
 * address, downloads and device songs from their file. It keeps its own copy of the queue, taken
 * when a screen has put a new list in (AppConfig.isNewPlayList) and when the playing list grows by
 * a page (a Playlist event). The end of a song starts the next one and the end of the last song
 * stops playing; next and previous wrap round. Each change of song or state is posted as a sticky
 * Album event.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /** The player while the service runs, else null; isPlaying() tells whether a song plays. */
    public static MediaPlayer player;

    /**
     * This is a copy, so a screen that changes AppConfig.playingSongs does not alter what plays.
     * The change takes effect only through takeQueue or a Playlist event.
     */
    private final ArrayList<Song> queue = new ArrayList<>();
    /**
     * The index in queue of the song in the player. play copies it into AppConfig.playPosition.
     */
    private int position = 0;
    /** The song in the player, or last put in it. */
    private Song song;
    /**
     * preparing is true from prepareAsync until onPrepared or onError. prepared is true from
     * onPrepared until the next play, an error or release.
     */
    private boolean preparing = false, prepared = false;

    @Override
    public void onCreate() {
        super.onCreate();
        createPlayer();
        EventBusHolder.getInstance().register(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if ("action.ACTION_PLAY".equals(action)) {
            takeQueue();
            play(AppConfig.playPosition);
        } else if ("action.ACTION_TOGGLE".equals(action)) {
            toggle();
        } else if ("action.ACTION_NEXT".equals(action)) {
            takeQueue();
            if (!queue.isEmpty()) {
                // Next wraps to the start. With 5 songs at position 4, (4 + 1) % 5 = 0.
                play((position + 1) % queue.size());
            }
        } else if ("action.ACTION_PREVIOUS".equals(action)) {
            takeQueue();
            if (!queue.isEmpty()) {
                // The size is added before subtracting so the result never goes negative. With 5
                // songs at position 0, (0 + 5 - 1) % 5 = 4.
                play((position + queue.size() - 1) % queue.size());
            }
        } else if ("action.ACTION_STOP".equals(action)) {
            // onDestroy calls release again after stopSelf. By then the player is already null, so
            // that call only resets the flags and posts the event.
            release();
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        EventBusHolder.getInstance().unregister(this);
        release();
        super.onDestroy();
    }

    private void createPlayer() {
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
    }

    /** Takes the screens' queue when a new list was put in it or none is held yet. */
    private void takeQueue() {
        // An empty queue takes the screens' list even when the flag is not set. Clearing the flag
        // makes later next and previous keep the copy held here.
        if (AppConfig.isNewPlayList || queue.isEmpty()) {
            queue.clear();
            queue.addAll(AppConfig.playingSongs);
            AppConfig.isNewPlayList = false;
        }
    }

    private void play(int index) {
        // An index outside the queue does nothing, not even an event. This also covers an empty
        // queue.
        if (index < 0 || index >= queue.size()) {
            return;
        }
        // The player is null after release, so a new one is made here.
        if (player == null) {
            createPlayer();
        }
        position = index;
        AppConfig.playPosition = index;
        song = queue.get(index);
        // Cleared before reset, so toggle cannot call pause or start on a player that is still
        // being prepared.
        prepared = false;
        try {
            // MediaPlayer accepts a new data source only after reset, which puts it back in its
            // idle state.
            player.reset();
            // The source is picked by the global AppConfig.isOnline at the moment of play, not by
            // anything stored in the song.
            player.setDataSource(AppConfig.isOnline ? song.getUrl() : song.getFilePath());
            player.prepareAsync();
            preparing = true;
        } catch (Exception e) {
            e.printStackTrace();
            preparing = false;
        }
        postChange();
    }

    /** Pauses or resumes the song in the player; with none ready, plays the queue's song. */
    private void toggle() {
        if (prepared) {
            if (player.isPlaying()) {
                player.pause();
            } else {
                player.start();
            }
            postChange();
        } else if (!preparing) {
            takeQueue();
            play(AppConfig.playPosition);
        }
    }

    private void release() {
        if (player != null) {
            // stop is called only on a prepared player. release frees the player in every case.
            if (prepared) {
                player.stop();
            }
            player.release();
            player = null;
        }
        preparing = false;
        prepared = false;
        postChange();
    }

    /** Tells the panel and the lists that the playing song or its state changed. */
    private void postChange() {
        if (song != null) {
            // Subscribers use the event as a signal; it carries the song's id, name and images.
            EventBusHolder.getInstance().postSticky(new Album(song.getId(), song.getName(), song.getImage(),
                    song.getImageSmall()));
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        preparing = false;
        prepared = true;
        // Playback begins as soon as preparation ends, so no separate start command is needed.
        mp.start();
        // A server song that starts is kept in the recent songs.
        if (AppConfig.isOnline) {
            new DownloadManager(this).addRecentSong(song);
        }
        postChange();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // After the last song there is no wrap. Only the event is posted, so the lists can show
        // that nothing plays.
        if (position + 1 < queue.size()) {
            play(position + 1);
        } else {
            postChange();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        preparing = false;
        prepared = false;
        // reset returns the player to idle. Returning true marks the error as handled, so
        // MediaPlayer does not go on to call onCompletion.
        mp.reset();
        postChange();
        return true;
    }

    /** The playing list grew by a page: AppConfig.playingSongs holds it longer. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPlaylistGrown(Playlist playlist) {
        // The queue is replaced without touching position. The playing song keeps its index as
        // long as the list only grows at its end.
        queue.clear();
        queue.addAll(AppConfig.playingSongs);
    }
}
