/*
 * Shows the recently played server songs, read synchronously from DownloadManager (at most 50),
 * with a search filter and tap-to-play. onCreateView sets up the helper, the storage access and
 * the views, then calls loadSongs. loadSongs refills the list, builds a new adapter when there are
 * songs, and shows either the list or the no-data panel. A tap copies the list into AppConfig's
 * shared play queue when needed and starts PlayerService; sticky Album events redraw the rows.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.model.Album;
import app.async.model.Song;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.EventBusHolder;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The dashboard's Recent tab: the last 50 server songs played, kept on the device by
 * DownloadManager. A tap plays from this list.
 */
public class RecentFragment extends Fragment {
    /**
     * Null until a load finds songs. A later load that finds none leaves the old adapter attached,
     * with the list hidden.
     */
    private SongAdapter adapter;
    private RecyclerView songList;
    /**
     * Cleared and refilled in place by loadSongs, so an adapter built earlier keeps pointing at
     * the same list.
     */
    private ArrayList<Song> songs;
    private ActivityHelper helper;
    private DownloadManager downloadManager;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    /** Compared with AppConfig.playingListKey to tell whether the play queue is this list. */
    private String listKey = "recently_played";

    /**
     * Package-visible and not final, as in AllSongsFragment; onCreateOptionsMenu attaches whatever
     * it holds.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Filters the list while the search view is open.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    public RecentFragment() {
    }

    /** Reads the recently played songs and shows them, or the no-data panel when there are none. */
    private void loadSongs() {
        // Refilled from storage on every call, so Retry picks up songs played since the last
        // reading.
        songs.clear();
        // The limit is passed as the string "50", so at most fifty rows show.
        songs.addAll(downloadManager.getRecentSongs(true, "50"));
        // The read is synchronous, so the spinner can be hidden as soon as it returns.
        progressBar.setVisibility(View.GONE);
        if (songs.size() != 0) {
            // A new adapter is built on every load that finds songs, replacing the one attached
            // before.
            adapter = new SongAdapter(getActivity(), songs, new AdapterClickListener() {
                @Override
                public void onItemClick(int position) {
                    // Recent songs are server songs, so they need the internet.
                    if (helper.isNetworkAvailable()) {
                        AppConfig.isOnline = true;
                        // The queue is replaced when it holds another list, or an older reading of
                        // this one (the order changes as songs are played).
                        if (!AppConfig.playingListKey.equals(listKey) || !AppConfig.playingSongs.equals(songs)) {
                            // The queue is a separate list from songs; clear and addAll copy the
                            // current reading into it.
                            AppConfig.playingSongs.clear();
                            AppConfig.playingSongs.addAll(songs);
                            AppConfig.playingListKey = listKey;
                            AppConfig.isNewPlayList = true;
                        }
                        // The row position indexes the queue, because both hold the same songs in
                        // the same order.
                        AppConfig.playPosition = position;
                        helper.handleClick(position, "");
                    } else {
                        // Without a network the queue is left unchanged and the player is not
                        // started.
                        Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onClick() {
                }
            }, "online");
            songList.setAdapter(adapter);
        }
        updateEmptyView();
    }

    /**
     * Shows the list, or when it is empty the no-data panel with its Retry, Downloads and Music
     * library buttons.
     */
    public void updateEmptyView() {
        // Called after every load, so what is shown always follows the latest reading.
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Emptied first, so repeated Retry presses replace the panel instead of stacking it.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only the no-data layout is used: the list comes from the device, so there is no
            // network or server case.
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_songs_found));
            // Retry reads the list again.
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
        // keeping is delivered at registration.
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
        // Created before loadSongs, which reads from it.
        downloadManager = new DownloadManager(getActivity());

        songs = new ArrayList<>();
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        songList = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        songList.setLayoutManager(new LinearLayoutManager(getActivity()));
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);

        // Runs synchronously, so the list or the no-data panel is already in place when the view
        // is returned.
        loadSongs();
        return rootView;
    }
}
