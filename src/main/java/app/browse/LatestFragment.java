/*
 * Shows a paged list of the current user's favourite songs, fetched from the server with a
 * "get_favourite_post" request, or an error panel with retry and shortcuts to downloads and the
 * offline library. onCreateView resets the paging state and calls loadSongs. The endless scroll
 * listener calls loadSongs again with refreshRequested set. The callback appends each page to
 * songs, advances page, and either builds the adapter on the first load or notifies it later. The
 * shared AppConfig play queue is replaced when a row in another list is tapped, and refreshed when
 * a later page arrives while this list is playing.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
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

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment extends Fragment {

    /**
     * Kept as a field so the ad listener can hand the same manager to the adapter once its ads are
     * loaded.
     */
    private NativeAdsManager nativeAdsManager;

    private SongAdapter songAdapter;

    /**
     * Backing list for the adapter and the source copied into AppConfig.playingSongs. Pages are
     * appended in place, and a new list is made only in onCreateView.
     */
    private ArrayList<Song> songs;

    /**
     * Compared with AppConfig.playingListKey to tell whether this list is the one currently
     * playing.
     */
    private String category = "fav";

    private ActivityHelper playerController;

    /**
     * Next page number sent to the server. It rises only after a non-empty page, so after pages 1
     * and 2 load it is 3, and a failed request retries the same page.
     */
    private int page = 1;
    private Boolean noMoreSongs = false;
    /**
     * Stays false until the first scroll-triggered load. It selects between building and notifying
     * the adapter in showSongList, and it enables queue syncing in onEnd.
     */
    private Boolean refreshRequested = false;
    private Boolean loading = false;

    private CircularProgressBar progressBar;

    private FrameLayout emptyContainer;

    private RecyclerView recyclerView;

    private SearchView searchView;

    /**
     * showEmptyState compares this against the three error strings to choose which panel layout to
     * inflate.
     */
    private String errorMessage;

    public LatestFragment() {}

    /**
     * Without a network it sets the offline message and clears loading, so a later scroll or the
     * retry button can try again.
     */
    private void loadSongs() {
        if (playerController.isNetworkAvailable()) {
            // The request carries the current page and the current user's id; onStart runs before
            // the result and onEnd after it.
            new SongListTask(new LatestSongsCallback() {
                @Override
                public void onEnd(String status, String error_code, String message, ArrayList<Song> songs_temp) {
                    // The task can finish after the fragment is detached, and getString and the
                    // views need an attached activity, so a detached fragment ignores the result.
                    if (getActivity() != null) {
                        // Status "1" means the server handled the call. Error code "-1" then shows
                        // an unauthorized-access dialog and leaves the list unchanged.
                        if (status.equals("1")) {
                            if (error_code.equals("-1")) {
                                playerController.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // An empty page sets noMoreSongs, which makes onLoadMore stop
                                // requesting. The panel appears only if no songs were loaded
                                // before; otherwise the list stays visible.
                                if (songs_temp.size() != 0) {
                                    songs.addAll(songs_temp);

                                    // Keep the active play queue in sync while this list is playing
                                    if (refreshRequested && AppConfig.playingListKey.equals(category)) {
                                        // The whole list is copied, not only the new page, so
                                        // queue indices match list positions. The Playlist event
                                        // then tells bus subscribers that the queue changed.
                                        AppConfig.playingSongs.clear();
                                        AppConfig.playingSongs.addAll(songs);

                                        try {
                                            EventBusHolder.getInstance().post(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    page += 1;
                                    showSongList();
                                } else {
                                    noMoreSongs = true;
                                    errorMessage = getString(R.string.err_no_songs_found);
                                    showEmptyState();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showEmptyState();
                        }

                        // Runs for every attached outcome, including the unauthorized and
                        // server-error paths, so paging is never left blocked.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The spinner replaces the content only on an initial load; later pages load
                    // behind the visible list.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, playerController.getApiRequest(
                    "get_favourite_post", page, "", "", "", "song", "", "", "", "","", "", "", "", "", AppConfig.currentUser.getId(), "", null)).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            loading = false;
        }
    }

    private void loadAds() {
        // Ads are requested only when the first page holds at least 10 songs. loadAds runs only
        // from the first showSongList call, so a view asks for ads at most once.
        if (AppConfig.isNativeAd && songs.size() >= 10) {
            // "admob" uses AdLoader for 5 ads, each added to the adapter as it arrives. Any other
            // type uses NativeAdsManager for 5 ads, handed over once all have loaded. Load
            // failures are ignored in both paths.
            if (AppConfig.nativeAdType.equals("admob")) {
                AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AppConfig.nativeAdId);
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        try {
                            songAdapter.addNativeAd(unifiedNativeAd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int i) {}
                }).build().loadAds(new AdRequest.Builder().build(), 5);
            } else {
                nativeAdsManager = new NativeAdsManager(getActivity(), AppConfig.nativeAdId, 5);
                nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        songAdapter.setNativeAdsManager(nativeAdsManager);
                    }
                    @Override
                    public void onAdError(AdError adError) {}
                });
                nativeAdsManager.loadAds();
            }
        }
    }

    /**
     * The first call creates the adapter over the shared songs list, attaches it, updates
     * visibility and loads ads. Later calls only notify, because songs was changed in place.
     */
    private void showSongList() {
        if (!refreshRequested) {
            songAdapter = new SongAdapter(getActivity(), songs, new AdapterClickListener() {
                @Override
                public void onClick() {}

                @Override
                public void onItemClick(int position) {
                    AppConfig.isOnline = true;

                    // Replace the play queue when switching to this list
                    if (!AppConfig.playingListKey.equals(category)) {
                        AppConfig.playingSongs.clear();
                        AppConfig.playingSongs.addAll(songs);

                        AppConfig.playingListKey = category;
                        AppConfig.isNewPlayList = true;
                    }

                    AppConfig.playPosition = position;
                    // playerController was built in onCreateView with a listener that starts
                    // PlayerService with the play action.
                    playerController.handleClick(position, "");
                }
            }, "online");

            recyclerView.setAdapter(songAdapter);
            showEmptyState();
            loadAds();
        } else {
            songAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is registered only between onStart and onStop. Sticky Album events posted while
        // the fragment was stopped are delivered on return.
        EventBusHolder.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getInstance().unregister(this);
        super.onStop();
    }

    /**
     * With songs it just shows the list. When empty, it rebuilds the panel with the layout that
     * matches errorMessage, and each layout is expected to contain the message, retry, downloads
     * and library views.
     */
    public void showEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears the previous panel so repeated calls, such as retry followed by another
            // failure, do not stack layouts.
            emptyContainer.removeAllViews();

            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View resultView = null;
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                resultView = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                resultView = layoutInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                resultView = layoutInflater.inflate(R.layout.layout_err_server, null);
            }

            TextView errorMsg = resultView.findViewById(R.id.tv_empty_msg);
            errorMsg.setText(errorMessage);

            View btnRetry = resultView.findViewById(R.id.btn_empty_try);
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retries with the current page and flags, so a failed first page is requested
                    // again as page 1.
                    loadSongs();
                }
            });

            View btnDownload = resultView.findViewById(R.id.btn_empty_downloads);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            View btnMusicLib = resultView.findViewById(R.id.btn_empty_music_lib);
            btnMusicLib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyContainer.addView(resultView);
        }
    }

    /**
     * Any Album event redraws the rows. The sticky copy is then removed so it is not delivered
     * again at the next registration.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onEquilizerChange(Album event) {
        try {
            songAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }

        EventBusHolder.getInstance().removeStickyEvent(event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items left by other fragments before inflating the search menu, so the search
        // item appears once.
        menu.clear();
        menuInflater.inflate(R.menu.menu_search, menu);

        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, menuInflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Filters only while the search view is expanded and after the adapter exists, which
            // is once the first non-empty page has arrived.
            if (songAdapter != null && !searchView.isIconified()) {
                songAdapter.getFilter().filter(newText);
                songAdapter.notifyDataSetChanged();
            }

            return true;
        }
        @Override
        public boolean onQueryTextSubmit(String query) { return false; }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        // Without this, onCreateOptionsMenu is not called and the search item never appears.
        setHasOptionsMenu(true);

        playerController = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        // A new view starts with an empty list and refreshRequested false, so the first successful
        // load builds a new adapter for the new RecyclerView.
        songs = new ArrayList<>();
        // A new view starts the list again from the first page.
        page = 1;
        noMoreSongs = false;
        refreshRequested = false;

        progressBar = rootView.findViewById(R.id.pb_latest);

        recyclerView = rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);

        emptyContainer = rootView.findViewById(R.id.fl_empty);

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Both flags gate paging. noMoreSongs stops requests after an empty page. loading
                // is set here and cleared at the end of onEnd or offline, so a second scroll event
                // cannot start an overlapping request for the same page.
                if (!noMoreSongs && !loading) {
                    loading = true;

                    // The listener's own page argument is ignored, and the fragment's page field
                    // drives the request. The zero-delay post runs the load after the current
                    // scroll callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshRequested = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        // Initial load for page 1; further pages come only from the scroll listener or the retry
        // button.
        loadSongs();

        return rootView;
    }
}
