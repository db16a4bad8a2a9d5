/*
 * Shows a paged list of songs for one category, album, artist, server playlist or banner named in
 * the launching intent, and hands taps to the shared playback queue in AppConfig. onCreate reads
 * the intent extras and builds the RecyclerView. A banner shows the songs passed in the intent;
 * any other type calls loadSongs, which builds a request for that type and runs SongListTask. Its
 * callback appends the results, advances page and calls showSongList, or calls updateEmptyView on
 * an empty or failed reply. An EndlessScrollListener asks for further pages with isAppending set,
 * guarded by isLoading and noMoreSongs.
 */
package com.downloader.myanmarmusic;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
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
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import okhttp3.RequestBody;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByCatActivity extends BaseActivity {
    /**
     * Checks the network, builds API requests, shows dialogs, sets up the window and forwards item
     * clicks.
     */
    ActivityHelper musicHelper;

    /**
     * Filled from the "type", "id" and "name" extras; itemName also titles the toolbar and ends
     * every cacheKey.
     */
    String itemId = "", itemName = "", listType = "";
    /**
     * From the "isPush" extra; when true, back opens MainActivity and finishes instead of
     * returning to the previous screen.
     */
    Boolean fromPush = false;

    SongAdapter adapter;
    FrameLayout emptyContainer;
    /**
     * Holds one of three string resources; updateEmptyView picks its error layout by comparing
     * against them, so it must be set before an empty list is shown.
     */
    String errorMessage;

    CircularProgressBar progressBar;

    RecyclerView recyclerView;

    SearchView searchView;
    ArrayList<Song> songs;

    /**
     * Next page to request; starts at 1 and grows only after a non-empty reply.
     */
    int page = 1;
    /**
     * Type prefix plus item name, e.g. "cat" with "Pop" gives "catPop"; compared with
     * AppConfig.playingListKey to tell whether this list is the one playing.
     */
    String cacheKey = "";

    /**
     * noMoreSongs is set after an empty page, isAppending after the first scroll-driven load, and
     * isLoading while a request runs.
     */
    Boolean noMoreSongs = false, isAppending = false, isLoading = false;
    /**
     * Kept as a field so the load listener can hand the same manager to the adapter.
     */
    private NativeAdsManager nativeAdsManager;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then closes an open dialog, and only then
        // leaves the screen.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
        } else {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            } else {
                if (fromPush) {
                    startActivity(new Intent(this, MainActivity.class));
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout contentFrameLayout = findViewById(R.id.content_frame);
        // Inflates this screen into the base layout's content frame; the drawer is locked closed
        // here.
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, contentFrameLayout);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

        fromPush = getIntent().getBooleanExtra("isPush", false);

        listType = getIntent().getStringExtra("type");
        itemId = getIntent().getStringExtra("id");
        itemName = getIntent().getStringExtra("name");

        // A click reported through the helper starts PlayerService with the play action.
        musicHelper = new ActivityHelper(this, new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent i = new Intent(SongByCatActivity.this, PlayerService.class);
                i.setAction("action.ACTION_PLAY");
                startService(i);
            }
        });
        musicHelper.setupWindow(getWindow());

        toolbar.setTitle(itemName);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);

        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_cat);

        recyclerView = findViewById(R.id.rv_song_by_cat);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        // A banner brings its songs as a serialized "songs" extra, so the first network load is
        // skipped and the spinner hidden at once.
        if (listType.equals(getString(R.string.banner))) {
            cacheKey = "banner" + itemName;
            errorMessage = getString(R.string.err_no_songs_found);
            songs = (ArrayList<Song>) getIntent().getSerializableExtra("songs");
            showSongList();
            progressBar.setVisibility(View.GONE);
        } else {
            songs = new ArrayList<>();
            loadSongs();
        }

        recyclerView.addOnScrollListener(new EndlessScrollListener((LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // isLoading is set before posting, so further scroll callbacks are ignored until
                // loadSongs ends; noMoreSongs stops paging after an empty page. The listener's
                // own page argument is not used; the page field drives the request.
                if (!noMoreSongs && !isLoading) {
                    isLoading = true;
                    // A delay of 0 runs loadSongs on a later pass of the main looper rather than
                    // inside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isAppending = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
    }

    /**
     * Runs only when native ads are enabled and at least 10 songs are present; showSongList calls
     * it only when building a new adapter, so the check sees the first page's size. The "admob"
     * type requests 5 unified ads and adds each to the adapter as it arrives; any other type asks
     * NativeAdsManager for 5 ads and gives the manager to the adapter once they load. Load errors
     * are ignored.
     */
    private void loadNativeAds() {
        if (AppConfig.isNativeAd && songs.size() >= 10) {
            if (AppConfig.nativeAdType.equals("admob")) {

                AdLoader.Builder builder = new AdLoader.Builder(this, AppConfig.nativeAdId);
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        try {
                            // An exception from the adapter while inserting an ad is only printed.
                            adapter.addNativeAd(unifiedNativeAd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {
                    }
                };
                builder.withAdListener(adListener);
                builder.build().loadAds(new AdRequest.Builder().build(), 5);

            } else {

                nativeAdsManager = new NativeAdsManager(this, AppConfig.nativeAdId, 5);

                nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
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

    /**
     * Sends one page request for the current list type and page; results reach the callback below.
     */
    private void loadSongs() {
        if (musicHelper.isNetworkAvailable()) {

            RequestBody apiRequest = null;

            // Each list type passes its id or name in its own request slot
            if (listType.equals(getString(R.string.categories))) {

                cacheKey = "cat" + itemName;
                // The item id goes in the category slot here, and the album and playlist requests
                // put it in their own slots.
                apiRequest = musicHelper.getApiRequest("cat_songs", page, "", "", "", "", itemId, "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null);

            } else if (listType.equals(getString(R.string.albums))) {

                cacheKey = "albums" + itemName;
                apiRequest = musicHelper.getApiRequest("album_songs", page, "", "", "", "", "", itemId, "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null);

            } else if (listType.equals(getString(R.string.artist))) {

                cacheKey = "artist" + itemName;
                // The artist request sends the name instead of the id, with spaces replaced, e.g.
                // "Some Name" becomes "Some%20Name".
                apiRequest = musicHelper.getApiRequest("artist_name_songs", page, "", "", "", "", "", "", itemName.replace(" ", "%20"), "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null);

            } else if (listType.equals(getString(R.string.playlist))) {

                cacheKey = "serverplay" + itemName;
                apiRequest = musicHelper.getApiRequest("playlist_songs", page, "", "", "", "", "", "", "", itemId, "", "", "", "", "", AppConfig.currentUser.getId(), "", null);

            }

            new SongListTask(new LatestSongsCallback() {
                @Override
                public void onEnd(String successStatus, String workStatus, String msg, ArrayList<Song> songsList) {
                    // "1" means the server accepted the call; workStatus "-2" shows msg as
                    // information and "-1" as an unauthorised-access error, and neither changes
                    // the list.
                    if (successStatus.equals("1")) {
                        if (workStatus.equals("-1") || workStatus.equals("-2")) {
                            if (workStatus.equals("-2")) {
                                musicHelper.showInfoDialog(msg);
                            } else {
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), msg);
                            }
                        } else {
                            if (songsList.size() != 0) {
                                songs.addAll(songsList);
                                // When a further page arrives for the list that is playing, the
                                // queue is rebuilt from the full list and a Playlist event is
                                // posted so subscribers see the longer queue.
                                if (isAppending && AppConfig.playingListKey.equals(cacheKey)) {
                                    AppConfig.playingSongs.clear();
                                    AppConfig.playingSongs.addAll(songs);
                                    try {
                                        EventBusHolder.getInstance().post(new Playlist("", "", null));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The page advances only on a non-empty reply. An empty reply
                                // stops paging, and updateEmptyView then shows the no-data layout
                                // only if no earlier page exists; with 20 songs already shown the
                                // list stays visible.
                                page++;
                                showSongList();
                            } else {
                                noMoreSongs = true;
                                errorMessage = getString(R.string.err_no_songs_found);
                                updateEmptyView();
                            }
                        }
                    } else {
                        // A failed reply leaves noMoreSongs and page unchanged, so the next scroll
                        // or Retry asks for the same page.
                        errorMessage = getString(R.string.err_server);
                        updateEmptyView();
                    }
                    // Runs on every reply outcome so the spinner hides and scroll paging can start
                    // again.
                    progressBar.setVisibility(View.GONE);
                    isLoading = false;
                }

                @Override
                public void onStart() {
                    // The spinner replaces the list only while nothing is loaded; appended pages
                    // keep the current rows visible.
                    if (songs.size() == 0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, apiRequest).execute();
        } else {
            // Without a network, isLoading is cleared so a later scroll or Retry can try again.
            isLoading = false;
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    /**
     * The first call builds and attaches the adapter and may load ads; later appends only notify
     * it, because songs was filled in place.
     */
    private void showSongList() {

        if (!isAppending) {
            adapter = new SongAdapter(SongByCatActivity.this, songs, new AdapterClickListener() {
                @Override
                public void onClick() {

                }

                @Override
                public void onItemClick(int pos) {
                    AppConfig.isOnline = true;
                    // If another list is playing, e.g. playingListKey "albumsX" while this is
                    // "catPop", the queue is replaced with these songs and flagged new; otherwise
                    // the existing queue is kept and only the position changes.
                    if (!AppConfig.playingListKey.equals(cacheKey)) {
                        AppConfig.playingSongs.clear();
                        AppConfig.playingSongs.addAll(songs);
                        AppConfig.playingListKey = cacheKey;
                        AppConfig.isNewPlayList = true;
                    }
                    AppConfig.playPosition = pos;
                    musicHelper.handleClick(pos, "");
                }
            }, "online");
            recyclerView.setAdapter(adapter);
            updateEmptyView();
            loadNativeAds();
        } else {
            adapter.notifyDataSetChanged();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The search item collapses into an expandable action view and shows in the toolbar only
        // if there is room.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        return super.onCreateOptionsMenu(menu);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets SearchView handle submit its default way; filtering happens as
            // the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // The adapter is null until the first list is shown, and filtering runs only while the
            // search field is expanded.
            if (adapter != null) {
                if (!searchView.isIconified()) {
                    adapter.getFilter().filter(query);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

    /**
     * A sticky Album event refreshes all rows and is then removed so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album nowPlaying) {
        adapter.notifyDataSetChanged();
        EventBusHolder.getInstance().removeStickyEvent(nowPlaying);
    }

    /**
     * Shows the list when songs is not empty, otherwise an error layout chosen from errorMessage
     * with buttons to retry, open downloads or open the offline library.
     */
    public void updateEmptyView() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {

            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps a single error layout when this runs more than once.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView msgTextView = view.findViewById(R.id.tv_empty_msg);
            msgTextView.setText(errorMessage);

            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry reloads from the current page without resetting it.
                    loadSongs();
                }
            });

            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent(SongByCatActivity.this, DownloadActivity.class);
                    startActivity(sharingIntent);
                }
            });

            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent sharingIntent = new Intent(SongByCatActivity.this, OfflineMusicActivity.class);
                    startActivity(sharingIntent);
                }
            });

            emptyContainer.addView(view);
        }
    }

}
