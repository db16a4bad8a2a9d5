/*
 * Hosts the drawer, the toolbar and a sliding player panel shared by the main screens, and keeps
 * the panel in step with AppConfig's static play queue. onCreate wires the panel's controls, which
 * send action intents to PlayerService, and creates the DataLoader that fills the queue at an
 * offline start. onStart registers for Album events and redraws the panel from the queue; onStop
 * unregisters. setupOfflineMode and showOfflineContent read the queue that loadOffline leaves.
 */
package com.downloader.myanmarmusic;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.async.model.Album;
import app.async.model.Song;

import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.EventBusHolder;
import com.downloader.utils.SessionHelper;
import com.google.android.material.navigation.NavigationView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * The parent of the screens with the navigation drawer and the player panel. Each screen inflates
 * its content into R.id.content_frame. The panel shows the play queue's song at its position and
 * is redrawn whenever the player posts its sticky Album event.
 */
public class BaseActivity extends AppCompatActivity {

    /** The dialog on screen (ActivityHelper keeps its dialogs here), so that Back closes it first. */
    public Dialog dialog;
    protected DrawerLayout drawer;
    protected NavigationView navigationView;
    protected Toolbar toolbar;
    protected SlidingUpPanelLayout slidingPanel;
    /** The panel's strip that stays in view while the panel is collapsed. */
    protected LinearLayout miniPlayerLayout;
    /**
     * Created at the end of onCreate, and null before that.
     */
    protected DataLoader dataLoader;

    private TextView titleView, artistView, reportView;
    /**
     * playView and playView2 are two play buttons that share one listener and always show the same
     * icon.
     */
    private ImageView songImageView, playView, playView2;
    /**
     * Where the panel's song came from: "player" when the player changed song or state, else the
     * list that put it there before anything plays ("home", "offline"). The play control toggles
     * the player's song and starts any other.
     */
    private String panelSource = "";

    /**
     * Loads what a start needs: the device's songs into the play queue when offline; when online
     * the screens load their own lists.
     */
    public class DataLoader {

        /**
         * Unless the player holds a song: the queue Home puts in the panel holds server songs, and a
         * queue of device songs left from an offline start is dropped.
         */
        public void loadOnline() {
            if (PlayerService.player == null) {
                AppConfig.isOnline = true;
                // Only a queue left from an offline start is dropped; a server list keeps its
                // queue and position.
                if (AppConfig.playingListKey.equals("offline")) {
                    AppConfig.playingSongs.clear();
                    AppConfig.playingListKey = "";
                    // The queue is now empty, so showQueueSong hides the panel: position 0 is not
                    // below size 0.
                    showQueueSong();
                }
            }
        }

        /** Puts the device's songs in the play queue, unless the player holds a song already. */
        public void loadOffline() {
            if (PlayerService.player != null) {
                return;
            }
            AppConfig.playingSongs.clear();
            // The device's songs are read synchronously on the calling thread.
            AppConfig.playingSongs.addAll(new DownloadManager(BaseActivity.this).getDeviceSongs());
            AppConfig.playingListKey = "offline";
            // The first device song sits at position 0, which setupOfflineMode shows.
            AppConfig.playPosition = 0;
            AppConfig.isOnline = false;
            AppConfig.isNewPlayList = true;
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The screens wrap their context themselves; it is wrapped once.
        if (newBase instanceof CalligraphyContextWrapper) {
            super.attachBaseContext(newBase);
        } else {
            super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Points AppConfig at the server and restores a remembered login before any screen uses them.
        new SessionHelper(this);
        setContentView(R.layout.activity_base);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle puts the drawer icon on the toolbar and opens and closes the drawer;
        // syncState matches the icon to the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.player_drawer_open, R.string.player_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView = findViewById(R.id.nav_view);

        slidingPanel = findViewById(R.id.sliding_layout);
        miniPlayerLayout = findViewById(R.id.ll_mini_player);
        songImageView = findViewById(R.id.iv_player_song);
        titleView = findViewById(R.id.tv_player_title);
        artistView = findViewById(R.id.tv_player_artist);
        playView = findViewById(R.id.iv_player_play);
        playView2 = findViewById(R.id.iv_player_play2);
        reportView = findViewById(R.id.tv_player_report);

        View.OnClickListener playClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty queue the control has nothing to act on, so no intent is sent.
                if (AppConfig.playingSongs.isEmpty()) {
                    return;
                }
                // Example: after an offline start panelSource is "offline", so the first tap sends
                // ACTION_PLAY. Once the player posts its event, showQueueSong sets "player", and
                // the next tap toggles.
                if ("player".equals(panelSource) && PlayerService.player != null) {
                    sendToPlayer("action.ACTION_TOGGLE");
                } else {
                    sendToPlayer("action.ACTION_PLAY");
                }
            }
        };
        playView.setOnClickListener(playClick);
        playView2.setOnClickListener(playClick);
        findViewById(R.id.iv_player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.playingSongs.isEmpty()) {
                    sendToPlayer("action.ACTION_NEXT");
                }
            }
        });
        findViewById(R.id.iv_player_previous).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppConfig.playingSongs.isEmpty()) {
                    sendToPlayer("action.ACTION_PREVIOUS");
                }
            }
        });
        // ReportActivity reports the queue's song at the play position, the one the panel shows.
        reportView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(BaseActivity.this, ReportActivity.class));
            }
        });

        dataLoader = new DataLoader();
    }

    /** A screen whose content brings its own toolbar hides the base layout's one. */
    @Override
    public void setSupportActionBar(Toolbar bar) {
        super.setSupportActionBar(bar);
        // toolbar is null only for a call made before onCreate assigns it. After that, the base
        // toolbar shows only while it is the action bar.
        if (toolbar != null) {
            toolbar.setVisibility(bar == toolbar ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registered only while the screen is visible, so a panel redraw never touches a stopped
        // screen's views.
        EventBusHolder.getInstance().register(this);
        // The lists remove the sticky event, so the panel is also drawn from the queue here.
        showQueueSong();
    }

    @Override
    protected void onStop() {
        EventBusHolder.getInstance().unregister(this);
        super.onStop();
    }

    /** The player changed song or state. */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onPlayerChange(Album album) {
        // The event's contents are not read; the queue and play position decide the panel's song.
        showQueueSong();
    }

    /** Puts a song in the panel; source as for panelSource. */
    public void changeSong(Song song, String source) {
        // Recorded first, so the play control knows on its next tap whether to toggle or to start.
        panelSource = source;
        titleView.setText(song.getName());
        artistView.setText(song.getArtist());
        // An empty or null small image sets the placeholder directly, without a Picasso request.
        if (TextUtils.isEmpty(song.getImageSmall())) {
            songImageView.setImageResource(R.drawable.placeholder_song);
        } else {
            Picasso.get().load(song.getImageSmall()).placeholder(R.drawable.placeholder_song).into(songImageView);
        }
        // The pause icon shows only for the player's own song while it plays; a song placed by a
        // list always shows play.
        boolean playing = "player".equals(source) && PlayerService.player != null
                && PlayerService.player.isPlaying();
        int icon = playing ? R.drawable.player_ic_pause : R.drawable.player_ic_play;
        playView.setImageResource(icon);
        playView2.setImageResource(icon);
        // Only a server song (no file) can be reported.
        reportView.setVisibility(TextUtils.isEmpty(song.getFilePath()) ? View.VISIBLE : View.GONE);
        // A hidden panel is brought back collapsed; an expanded or collapsed panel keeps its
        // state.
        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.HIDDEN) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        }
    }

    /** Shows the queue's song at the play position, or no panel when there is none. */
    private void showQueueSong() {
        // Example: with 3 songs queued, position 2 shows the third song, and position 3 hides the
        // panel.
        if (AppConfig.playPosition < AppConfig.playingSongs.size()) {
            changeSong(AppConfig.playingSongs.get(AppConfig.playPosition), "player");
        } else {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        }
    }

    private void sendToPlayer(String action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.setAction(action);
        startService(intent);
    }

    /**
     * Whether the app may write to external storage (downloads); asks for it when not, with
     * request code 1, whose result the screen handles in onRequestPermissionsResult.
     */
    public Boolean checkStoragePermission() {
        // Already granted: true is returned at once, with no prompt.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Runtime requests exist only from API 23; below that nothing is asked, and false is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
        return false;
    }

    /**
     * The panel at an offline start: the first device song (loadOffline's queue), or no panel when
     * the device has none. A song the player holds stays in the panel.
     */
    public void setupOfflineMode() {
        // Example: after loadOffline with 10 device songs and no player, the panel shows position
        // 0 marked "offline". With no device songs, showQueueSong hides the panel.
        if (PlayerService.player != null || AppConfig.playingSongs.isEmpty()) {
            showQueueSong();
        } else {
            changeSong(AppConfig.playingSongs.get(AppConfig.playPosition), "offline");
        }
    }

    /** Tells the user, at an offline start, how many of the device's songs the panel can play. */
    public void showOfflineContent() {
        // Only loadOffline sets this key, and loadOnline or a list tap replaces it, so the toast
        // appears only while the device's songs are queued.
        if (!AppConfig.playingListKey.equals("offline")) {
            return;
        }
        int count = AppConfig.playingSongs.size();
        // getString formats the count into the player_offline_songs text.
        String message = count > 0 ? getString(R.string.player_offline_songs, count)
                : getString(R.string.player_offline_no_songs);
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
