/*
 * onCreate puts the list layout into BaseActivity's frame and calls loadSongs before it builds the
 * adapter. Subclasses override loadSongs to set songs, listKey, online and adapterType, which must
 * be ready by then. A tap goes to play, which fills the shared queue in AppConfig and sends
 * ACTION_PLAY to PlayerService. Sticky Album events from the service make the rows redraw.
 * updateEmptyState switches between the list and an error view.
 */
package com.downloader.myanmarmusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.adapter.SongAdapter;
import app.async.listener.AdapterClickListener;
import app.async.model.Album;
import app.async.model.Song;
import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.EventBusHolder;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The device's songs of one album or artist (extras "id", "name" and "type", the albums string
 * for an album); a tap plays the list from that song. The playlist screens extend it.
 */
public class SongByOfflineActivity extends BaseActivity {
    /**
     * Filled once by loadSongs. The adapter is built on this same list.
     */
    ArrayList<Song> songs = new ArrayList<>();
    SongAdapter adapter;
    RecyclerView recyclerView;
    FrameLayout emptyContainer;
    DownloadManager store;
    /** Compared with AppConfig.playingListKey: a tap replaces the queue only when another list plays. */
    String listKey = "";
    /** Whether the songs stream from the server. */
    Boolean online = false;
    /**
     * Passed to SongAdapter when it is created, so loadSongs must set it before then.
     */
    String adapterType = "offline";

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout contentFrame = findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_local_songs, contentFrame);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // Must exist before loadSongs, which reads the songs from it.
        store = new DownloadManager(this);
        toolbar.setTitle(loadSongs());
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer = findViewById(R.id.fl_local_empty);
        recyclerView = findViewById(R.id.rv_local_songs);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapter = new SongAdapter(this, songs, new AdapterClickListener() {
            @Override
            public void onItemClick(int position) {
                play(position);
            }

            @Override
            public void onClick() {
            }
        }, adapterType);
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    /** Fills songs and listKey from the intent and returns the screen's title. */
    String loadSongs() {
        String id = getIntent().getStringExtra("id");
        // The type is compared with the albums string. Any other value, null included, is treated
        // as an artist.
        if (getString(R.string.albums).equals(getIntent().getStringExtra("type"))) {
            listKey = "offline_album" + id;
            songs.addAll(store.getAlbumSongs(id));
        } else {
            listKey = "offline_artist" + id;
            songs.addAll(store.getArtistSongs(id));
        }
        return getIntent().getStringExtra("name");
    }

    /** Puts this list in the play queue, unless it is playing already, and plays it from position. */
    void play(int position) {
        // Set on every tap, because PlayerService reads this global flag to choose between the
        // song's address and its file.
        AppConfig.isOnline = online;
        // The size check also renews a queue of this list taken before songs were added to it.
        if (!AppConfig.playingListKey.equals(listKey) || AppConfig.playingSongs.size() != songs.size()) {
            AppConfig.playingSongs.clear();
            AppConfig.playingSongs.addAll(songs);
            AppConfig.playingListKey = listKey;
            // The flag makes PlayerService.takeQueue copy the new list on the next play.
            AppConfig.isNewPlayList = true;
        }
        // When the queue is kept, only the position changes, and the service plays that index of
        // the copy it already holds.
        AppConfig.playPosition = position;
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        // startService delivers the intent to onStartCommand and creates the service first if it
        // is not running.
        startService(intent);
    }

    void updateEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
            return;
        }
        recyclerView.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.VISIBLE);
        // Views are removed first so repeated calls do not stack error views.
        emptyContainer.removeAllViews();
        View view = getLayoutInflater().inflate(R.layout.layout_err_nodata, emptyContainer, false);
        ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_songs_found));
        // There is no retry, because these lists are not loaded from the network.
        view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SongByOfflineActivity.this, DownloadActivity.class));
            }
        });
        // The device lists are reached from the music library already.
        if (online) {
            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(SongByOfflineActivity.this, OfflineMusicActivity.class));
                }
            });
        } else {
            view.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
        }
        emptyContainer.addView(view);
    }

    /** The player tells the lists that the playing song changed: the rows are drawn again. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        // The check covers an event delivered before onCreate has created the adapter.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removing the sticky event means a screen that registers later does not receive this same
        // change again.
        EventBusHolder.getInstance().removeStickyEvent(album);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
