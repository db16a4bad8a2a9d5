/*
 * Shows the server's song catalogue page by page. loadSongs asks SongListTask for the page held in
 * page, and its callback appends the songs, advances the page and then either builds the adapter
 * or refreshes it. A scroll listener starts further loads, guarded by the loading and endReached
 * flags. The loaded list is copied into AppConfig's shared play queue, and listKey tells whether
 * that queue is this list. request(), listKey and queryListener are package-visible so that a
 * subclass can change what is fetched, which queue it owns and what the search box does.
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

import app.adapter.SongAdapter;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.listener.LatestSongsCallback;
import app.async.model.Album;
import app.async.model.Playlist;
import app.async.model.Song;
import app.async.task.SongListTask;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.EventBusHolder;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Paged list of all the server's songs (the drawer's All songs and Home's songs "all" link).
 * Further pages load on scroll; a tap plays from this list.
 */
public class AllSongsFragment extends Fragment {
    /**
     * Null until the first non-empty page reaches showSongList; the try in onEquilizerChange
     * covers calls made before then.
     */
    SongAdapter adapter;
    private RecyclerView songList;
    /**
     * The one list the adapter shows. Pages are appended to it in place, so the adapter sees
     * growth only through notifyDataSetChanged, and the queue sees it only through a fresh copy.
     */
    ArrayList<Song> songs;
    ActivityHelper helper;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    /**
     * updateEmptyView needs this set to one of the three messages used in loadSongs whenever the
     * list is empty, because those three choose its layout.
     */
    private String errorMessage;
    /**
     * endReached is set by the first empty page and stops paging; loading stops overlapping
     * requests; refreshing is set by the first load-more, after which pages only refresh the
     * adapter.
     */
    Boolean endReached = false, refreshing = false, loading = false;
    /** The next page to request; it moves on only after a non-empty page. */
    int page = 1;
    /** Compared with AppConfig.playingListKey to tell whether the play queue is this list. */
    String listKey = "all";

    /**
     * Not final, so SearchSongsFragment can put its own listener here in its constructor, before
     * onCreateOptionsMenu attaches it.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves the submit to the search view's default handling; filtering
            // is done as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Filters the loaded songs while the search view is open.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    public AllSongsFragment() {
    }

    /** The request for the next page. */
    RequestBody request() {
        // Only the action name, the page number and the user id vary here; SearchSongsFragment
        // overrides this to send its query.
        return helper.getApiRequest("all_songs", page, "", "", "", "", "", "", "", "", "", "", "", "", "",
                AppConfig.currentUser.getId(), "", null);
    }

    void loadSongs() {
        // Without a network no request is sent, and the no-internet panel is shown instead.
        if (helper.isNetworkAvailable()) {
            new SongListTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // The spinner replaces the list only for the first page.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String status, String success, String message, ArrayList<Song> fetchedSongs) {
                    // The answer can arrive after the fragment has left its activity. In that case
                    // nothing is touched, since getString and the views need an attached fragment.
                    if (getActivity() != null) {
                        // "1": the server answered. "-2" shows its notice and "-1" the
                        // unauthorised dialog; neither changes the list or the page.
                        if (status.equals("1")) {
                            if (success.equals("-1") || success.equals("-2")) {
                                if (success.equals("-2")) {
                                    helper.showInfoDialog(message);
                                } else {
                                    helper.showErrorDialog(getString(R.string.error_unauth_access), message);
                                }
                            } else {
                                // Example: with page 1 and 20 songs fetched, songs holds 20, page
                                // becomes 2 and showSongList builds the adapter; the next
                                // load-more then asks for page 2.
                                if (fetchedSongs.size() != 0) {
                                    songs.addAll(fetchedSongs);
                                    // While this list is the one playing, the queue takes the
                                    // grown list and the player is told.
                                    if (refreshing && AppConfig.playingListKey.equals(listKey)) {
                                        AppConfig.playingSongs.clear();
                                        AppConfig.playingSongs.addAll(songs);
                                        try {
                                            // A Playlist with null songs serves only as a signal.
                                            // Any exception from posting is printed, and the list
                                            // update goes on.
                                            EventBusHolder.getInstance().post(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    page++;
                                    showSongList();
                                } else {
                                    // An empty page ends paging; the no-data panel shows only
                                    // when nothing was loaded before.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            // Any status other than "1" counts as a server error; the list and
                            // page are left as they were.
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Reached for every answer while attached, so a finished request hides the
                        // spinner and clears loading, which lets the scroll listener ask again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, request()).execute();
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
        }
    }

    private void showSongList() {
        // The first page builds the adapter; later pages were added to the same list.
        if (!refreshing) {
            adapter = new SongAdapter(getActivity(), songs, new AdapterClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Set on every tap, whether or not the queue is replaced.
                    AppConfig.isOnline = true;
                    // The queue is replaced only when it holds another list.
                    if (!AppConfig.playingListKey.equals(listKey)) {
                        AppConfig.playingSongs.clear();
                        AppConfig.playingSongs.addAll(songs);
                        AppConfig.playingListKey = listKey;
                        AppConfig.isNewPlayList = true;
                    }
                    // The row position indexes the queue, which has this list's order because both
                    // were filled from songs.
                    AppConfig.playPosition = position;
                    helper.handleClick(position, "");
                }

                @Override
                public void onClick() {
                }
            }, "online");
            songList.setAdapter(adapter);
            // The first page hid the list behind the spinner; this call shows it again.
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the list, or when it is empty the panel for errorMessage (no data, no internet or
     * server error) with its Retry, Downloads and Music library buttons.
     */
    public void updateEmptyView() {
        // Once songs are loaded, a later error is not shown: the list stays in view.
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears the panel from any earlier call, so a second error replaces the first instead
            // of stacking beside it.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry asks for the same page again.
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadSongs();
                }
            });
            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), DownloadActivity.class));
                }
            });
            emptyView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), OfflineMusicActivity.class));
                }
            });
            emptyContainer.addView(emptyView);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The bus is registered only between onStart and onStop. A sticky Album event the bus is
        // keeping is delivered when registration happens.
        EventBusHolder.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getInstance().unregister(this);
        super.onStop();
    }

    /** The playing song changed: the rows are drawn again. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album event) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Removing the sticky event stops it from being delivered again at the next registration.
        EventBusHolder.getInstance().removeStickyEvent(event);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so that only this fragment's search item remains in it.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Attaches whatever queryListener holds at this point, which is the subclass's listener
        // when SearchSongsFragment replaced it.
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        // Without this, onCreateOptionsMenu is not called and the search view is never attached.
        setHasOptionsMenu(true);

        // A tap plays the queue set up in the adapter's click listener.
        helper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });

        // Created before the first loadSongs, because the onStart callback reads its size.
        songs = new ArrayList<>();
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        songList = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                if (!endReached && !loading) {
                    // Set before the post, so further scroll callbacks that arrive before the load
                    // starts are ignored.
                    loading = true;
                    // Loads outside the scroll callback, on a later pass of the main loop.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // From here on, pages refresh the adapter instead of rebuilding it,
                            // and a grown list reaches the play queue.
                            refreshing = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        // The first load runs with refreshing still false, so its answer builds the adapter.
        loadSongs();
        return rootView;
    }
}
