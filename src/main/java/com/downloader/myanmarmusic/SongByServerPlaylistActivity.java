/*
 * Shows the songs of one server playlist, passed in the launch intent, by fetching them page by
 * page through SongListTask and appending each page to a list that a SongAdapter renders. onCreate
 * wires the views, the endless scroll listener and the first loadSongs call. Each response either
 * grows the list and rebuilds the adapter, or records an error message that updateEmptyState turns
 * into an error layout. The endReached and loading flags keep the scroll listener from asking for
 * a page while a scroll-started request is pending, and a null row stands in for the loading
 * indicator until the next response begins. Tapping a song copies the list into AppConfig's shared
 * playing queue, tagged with playlistKey, before ActivityHelper handles the click.
 */
package com.downloader.myanmarmusic;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.async.task.SongListTask;
import app.adapter.SongAdapter;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.listener.LatestSongsCallback;
import app.async.model.Album;
import app.async.model.Playlist;
import app.async.model.Playlist2;
import app.async.model.Song;

import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.EventBusHolder;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.material.appbar.AppBarLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByServerPlaylistActivity extends BaseActivity {
    ArrayList<Song> songs;
    RecyclerView songList;
    CircularProgressBar progressBar;
    FrameLayout emptyContainer;
    Toolbar toolbar;
    Playlist2 playlistItem;
    ImageView collapseImage, collapseImage2;
    String emptyMessage;
    /**
     * Prefix that onCreate completes with the playlist name; it is compared with
     * AppConfig.playingListKey to tell whether the shared playing queue came from this playlist.
     */
    String playlistKey = "serverplay";
    /**
     * Page sent in the next request; starts at 1 and grows by one after each non-empty response.
     */
    int pageNumber = 1;
    /**
     * endReached is set when the server returns an empty list and stops further scroll loads;
     * loading is set by the scroll listener and cleared when a response ends or the device is
     * offline; loadingMore marks that a placeholder row ends the list.
     */
    Boolean endReached = false, loadingMore = false, loading=false;
    TextView noSongsText;
    SongAdapter adapter;
    ActivityHelper songPresenter;
    SearchView searchView;
    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with Calligraphy so custom fonts apply to the views this activity
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then closes an open dialog (both
        // inherited fields), and only then leaves the activity.
        if(slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED))
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        else if(dialog!=null && dialog.isShowing())
            dialog.dismiss();
        else
            super.onBackPressed();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The page layout goes into the base layout's content frame, and the drawer is locked
        // closed so it cannot be opened here.
        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        getLayoutInflater().inflate(R.layout.activity_song_by_playlist, contentFrameLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        // The intent must carry a Playlist2 under "item", or the next line throws a
        // NullPointerException; a playlist named "Top" gives the key "serverplayTop".
        playlistItem = (Playlist2) getIntent().getSerializableExtra("item");
        playlistKey = playlistKey+ playlistItem.getName();
        songs = new ArrayList<>();

        // The helper's click listener only starts PlayerService with the play action; the position
        // and type it receives are not used.
        songPresenter = new ActivityHelper(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent i = new Intent(SongByServerPlaylistActivity.this, PlayerService.class);
                i.setAction("action.ACTION_PLAY");
                startService(i);
            }
        });
        songPresenter.setupWindow(getWindow());
        miniPlayerLayout.setVisibility(View.GONE);
        toolbar = (Toolbar) findViewById(R.id.toolbar_playlist);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        emptyContainer = (FrameLayout) findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) findViewById(R.id.pb_song_by_playlist);
        songList = (RecyclerView) findViewById(R.id.rv_song_by_playlist);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        songList.setLayoutManager(mLayoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        // A new page is asked for only while the end is not reached and no scroll load is pending.
        // A null row is appended as the loading placeholder, and posting with zero delay runs
        // loadSongs on a later pass of the main thread's message loop rather than inside the
        // scroll callback.
        songList.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!endReached && !loading) {
                    loading = true;
                    // placeholder row for the loading indicator
                    songs.add(null);
                    adapter.notifyItemInserted(songs.size());
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        collapseImage = (ImageView) findViewById(R.id.iv_collapse_playlist);
        collapseImage2 = (ImageView) findViewById(R.id.iv_collapse_playlist2);
        noSongsText = (TextView) findViewById(R.id.tv_playlist_no_song);
        // The first page is requested here; both header images load from the same playlist image
        // URL.
        loadSongs();
        Picasso.get().load(playlistItem.getImage()).into(collapseImage);
        Picasso.get().load(playlistItem.getImage()).into(collapseImage2);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.mainappbar);
        // verticalOffset runs from 0 down to minus the total scroll range, so the three views fade
        // together: an offset of -150 with a range of 300 gives alpha 0.5, and a fully collapsed
        // bar gives 0.
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                noSongsText.setAlpha(1.0f - Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange()));
                collapseImage.setAlpha(1.0f - Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange()));
                collapseImage2.setAlpha(1.0f - Math.abs(verticalOffset / (float) appBarLayout.getTotalScrollRange()));
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        MenuItem menuSearch = menu.findItem(R.id.menu_search);
        // The search action shows only if there is room and collapses into an icon.
        MenuItemCompat.setShowAsAction(menuSearch, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Each text change filters the adapter while the search view is expanded; the adapter is null
     * until the first page arrives, hence the check. Submit returns false so the SearchView's
     * default handling applies.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    /**
     * With a network, requests "playlist_songs" for the current pageNumber, playlist id and user
     * id; AppConfig.currentUser must be set. The callback's onStart and onEnd update the list on
     * each response.
     */
    private void loadSongs(){
        if(songPresenter.isNetworkAvailable()) {
            SongListTask task = new SongListTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // For a scroll load the placeholder row is removed before results arrive; if
                    // the list is then empty, as on the first page, only the spinner is shown.
                    if (loadingMore) {
                        songs.remove(songs.size() - 1);
                        adapter.notifyItemRemoved(songs.size());
                    }

                    if (songs.size() == 0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String status, String errCode, String message, ArrayList<Song> list) {

                    // Status "1" with errCode "-1" or "-2" shows the unauthorized-access dialog
                    // with the server message; otherwise a non-empty list is appended and an empty
                    // one marks the end. Any other status shows an info dialog for errCode "-2"
                    // and the server error state for the rest.
                    if (status.equals("1")) {
                        if (errCode.equals("-1") || errCode.equals("-2")) {
                            songPresenter.showErrorDialog(getString(R.string.error_unauth_access), message);
                        } else if (list.size() != 0) {
                            songs.addAll(list);

                            if (loadingMore) {
                                // When this playlist is the one playing, the queue is replaced
                                // with the whole grown list and an empty Playlist event is posted
                                // so subscribers can refresh; a failed post is only logged.
                                if (AppConfig.playingListKey.equals(playlistKey)) {
                                    AppConfig.playingSongs.clear();
                                    AppConfig.playingSongs.addAll(songs);
                                    try {
                                        EventBusHolder.getInstance().post(new Playlist("", "", null));
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            pageNumber += 1;

                            // A new adapter is built over the same songs list after every page,
                            // which also reruns ad loading.
                            setupAdapter();
                        } else {
                            endReached = true;
                            emptyMessage = getString(R.string.err_no_songs_found);
                            updateEmptyState();
                        }
                    } else {
                        if (errCode.equals("-2")) {
                            songPresenter.showInfoDialog(message);
                        } else {
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                    }
                    // The spinner is hidden and loading cleared on every path, so a later scroll
                    // can ask again.
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                }
            }, songPresenter.getApiRequest("playlist_songs", pageNumber, "","","","","","","", playlistItem.getId(),"","","","","", AppConfig.currentUser.getId(), "", null));
            task.execute();
        } else {
            if (loadingMore) {
                // The next page cannot come now: its placeholder row goes, and loading is
                // cleared so that a later scroll can ask again.
                songs.remove(songs.size() - 1);
                adapter.notifyItemRemoved(songs.size());
            }
            loading = false;
            // The internet error layout appears only when no songs are loaded; otherwise the list
            // stays and only the count is refreshed.
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    private NativeAdsManager nativeAdsManager;
    private void loadNativeAds(){
        // Ads are requested only when enabled and at least 10 songs are loaded; five are asked for
        // from AdMob, or from Facebook's NativeAdsManager for any other type value. Since
        // setupAdapter calls this per page, each page triggers a new request.
        if(AppConfig.isNativeAd && songs.size()>=10) {
            if (AppConfig.nativeAdType.equals("admob")) {
                AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdId);

                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        // Show the ad.
                        try {
                            // Any exception while the adapter inserts the ad is logged and the
                            // list stays as it is.
                            adapter.addNativeAd(unifiedNativeAd);
                        } catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                });

                builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                });

                AdLoader adLoader = builder.build();
                adLoader.loadAds(new AdRequest.Builder().build(), 5);
            } else {
                nativeAdsManager = new NativeAdsManager(this, AppConfig.nativeAdId, 5);
                nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        // The manager is handed to the adapter only once its ads have loaded.
                        adapter.setNativeAdsManager(nativeAdsManager);
                    }

                    @Override
                    public void onAdError(AdError adError) {
                    }
                });
                nativeAdsManager.loadAds();
            }
        }
    }

    private void setupAdapter(){
        // The adapter is built in "online" mode over the shared songs list.
        adapter = new SongAdapter(this, songs, new AdapterClickListener() {
            @Override
            public void onClick() {

            }

            @Override
            public void onItemClick(int position) {
                // When another playlist is playing, the queue is replaced with this list, its key
                // recorded and isNewPlayList set; for the same playlist the queue is kept and only
                // the play position changes.
                AppConfig.isOnline = true;
                if(!AppConfig.playingListKey.equals(playlistKey)) {
                    AppConfig.playingSongs.clear();
                    AppConfig.playingSongs.addAll(songs);
                    AppConfig.playingListKey = playlistKey;
                    AppConfig.isNewPlayList = true;
                }
                AppConfig.playPosition = position;
                songPresenter.handleClick(position, "");
            }

        }, "online");
        songList.setAdapter(adapter);
        updateEmptyState();
        loadNativeAds();
    }
    /**
     * Sticky Album events are handled on the main thread by redrawing every row; removing the
     * sticky event stops it being delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        adapter.notifyDataSetChanged();
        EventBusHolder.getInstance().removeStickyEvent(album);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home arrow goes through onBackPressed, so it also collapses the panel or closes
            // a dialog first.
            case android.R.id.home:
                onBackPressed();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The header shows the count, e.g. 25 songs gives "25 " followed by the songs string. With no
     * songs, the error layout is chosen by comparing emptyMessage with three strings; it must
     * equal one of them, since layoutView stays null otherwise.
     */
    public void updateEmptyState() {
        String titleText = songs.size() + " " + getString(R.string.songs);
        noSongsText.setText(titleText);

        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old views are cleared so repeated calls do not stack error layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layoutView = null;
            if (emptyMessage.equals(getString(R.string.err_no_songs_found)))
                layoutView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (emptyMessage.equals(getString(R.string.err_internet_not_conn)))
                layoutView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (emptyMessage.equals(getString(R.string.err_server)))
                layoutView = inflater.inflate(R.layout.layout_err_server, null);
            TextView emptyMsg = (TextView) layoutView.findViewById(R.id.tv_empty_msg);
            emptyMsg.setText(emptyMessage);
            // Try again calls loadSongs with the unchanged pageNumber; the other two buttons open
            // the downloads and offline library screens.
            layoutView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSongs();
                }
            });

            layoutView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SongByServerPlaylistActivity.this, DownloadActivity.class);
                    startActivity(i);
                }
            });

            layoutView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SongByServerPlaylistActivity.this, OfflineMusicActivity.class);
                    startActivity(i);
                }
            });
            emptyContainer.addView(layoutView);
        }
    }
}
