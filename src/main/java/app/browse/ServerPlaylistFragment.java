/*
 * Shows server playlists in a two-column grid that loads one page at a time as the user scrolls.
 * onCreateView wires tap handling, span sizing and endless scrolling, then calls loadPlaylists.
 * loadPlaylists runs a PlaylistTask for the current page, and its callbacks append results,
 * advance the page or mark the end. showPlaylists and showEmptyView then switch between the grid
 * and an error layout. The methods share the playlists list, the page counter and the endReached
 * and reloading flags, and a search menu filters the adapter as the user types.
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.async.task.PlaylistTask;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByServerPlaylistActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.RecyclerItemClickListener;

import app.adapter.PlaylistAdapter2;
import app.async.listener.ItemClickListener;
import app.async.listener.PlaylistFetchListener;
import app.async.model.Playlist2;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ServerPlaylistFragment extends Fragment {
    /**
     * Next page to request. It is incremented only after a non-empty page arrives, so a failed
     * fetch or a retry asks for the same page again; after pages 1 and 2 load, it holds 3.
     */
    private int page = 1;
    private GridLayoutManager gridLayoutManager;
    private PlaylistAdapter2 playlistAdapter;
    /**
     * Accumulating list that the adapter is built over on the first load; later pages are appended
     * to it in place.
     */
    private ArrayList<Playlist2> playlists;
    private CircularProgressBar loadingProgress;
    private ActivityHelper playlistService;
    private RecyclerView playlistRecycler;
    private SearchView searchView;
    /**
     * Set just before each showEmptyView call; its text decides which error layout is inflated.
     */
    private String errorMessage;
    private FrameLayout emptyContainer;
    /**
     * Becomes true once a page comes back empty, after which scrolling no longer starts fetches.
     */
    private Boolean endReached = false;
    /**
     * Stays false until the first scroll-triggered load and decides whether showPlaylists builds a
     * new adapter or only refreshes the existing one.
     */
    private Boolean reloading = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        // Taps reach this listener through ActivityHelper, which opens the song list screen for
        // the adapter item at the tapped position.
        playlistService = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                intent.putExtra("type", getString(R.string.playlist));
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        // A new view starts the list again from the first page.
        page = 1;
        endReached = false;
        reloading = false;
        emptyContainer = view.findViewById(R.id.fl_empty);
        loadingProgress = view.findViewById(R.id.pb_albums);
        playlistRecycler = view.findViewById(R.id.rv_albums);
        gridLayoutManager = new GridLayoutManager(getActivity(), 2);//2 is span count;
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // loader items take the whole row
                return playlistAdapter.isLoaderItem(position) ? gridLayoutManager.getSpanCount() : 1;
            }
        });
        playlistRecycler.setLayoutManager(gridLayoutManager);
        playlistRecycler.setItemAnimator(new DefaultItemAnimator());
        playlistRecycler.setHasFixedSize(true);
        playlistRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The empty type string is ignored by the listener above, which only uses the
                // position.
                playlistService.handleClick(position, "");
            }
        }));
        // The page number passed in by the scroll listener is not used; the fragment's own page
        // field decides what is requested.
        playlistRecycler.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!endReached) {
                    // Posting with no delay runs the load on a later pass of the message loop,
                    // after the scroll callback has returned.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marking a reload makes showPlaylists refresh the current adapter
                            // instead of replacing it, which would reset the scroll position.
                            reloading = true;
                            loadPlaylists();
                        }
                    }, 0);
                } else {
                    // Once the end is reached, the loader row is removed instead of fetching
                    // again.
                    playlistAdapter.hideLoader();
                }
            }
        });
        // First fetch, for page 1, with reloading still false.
        loadPlaylists();
        setHasOptionsMenu(true);
        return view;
    }

    private void loadPlaylists() {
        // Without a network connection no task starts and the internet error layout is shown
        // instead.
        if (playlistService.isNetworkAvailable()) {
            new PlaylistTask(new PlaylistFetchListener() {

                @Override
                public void onStart() {
                    // Only the first load, when nothing is listed yet, hides the grid behind the
                    // spinner; later pages keep the grid visible.
                    if (playlists.size() == 0) {
                        playlists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        playlistRecycler.setVisibility(View.GONE);
                        loadingProgress.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String result, String message, String errorMsg, ArrayList<Playlist2> playlist) {
                    // The task can finish after the fragment has left its activity, when getString
                    // and the views can no longer be used.
                    if (getActivity() != null) {
                        // A result of "1" with message "-1" shows the unauthorized-access dialog;
                        // any other result counts as a server error.
                        if (result.equals("1")) {
                            if (message.equals("-1")) {
                                playlistService.showErrorDialog(getString(R.string.error_unauth_access), errorMsg);
                            } else {
                                if (playlist.size() != 0) {
                                    page++;
                                    playlists.addAll(playlist);
                                    showPlaylists();
                                } else {
                                    // An empty page ends paging. If earlier pages loaded,
                                    // showEmptyView keeps the grid, so the no-playlist layout
                                    // appears only when nothing loaded at all.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_playlist_found);
                                    // playlistAdapter is still null when the very first page is
                                    // empty, so the call is guarded.
                                    try {
                                        playlistAdapter.hideLoader();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    showEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showEmptyView();
                        }
                        // The spinner is hidden after every completed response, whether it
                        // succeeded or failed.
                        loadingProgress.setVisibility(View.GONE);
                    }
                }
            }, playlistService.getApiRequest("playlist", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyView();
        }
    }

    private void showPlaylists() {
        // On the first successful load the adapter is created over the shared list, and
        // showEmptyView then reveals the grid; later loads only notify the adapter.
        if (!reloading) {
            playlistAdapter = new PlaylistAdapter2(getActivity(), playlists);
            playlistRecycler.setAdapter(playlistAdapter);
            showEmptyView();
        } else {
            playlistAdapter.notifyDataSetChanged();
        }
    }

    public void showEmptyView() {
        // Any loaded playlists take priority over an error, so the grid stays visible.
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            playlistRecycler.setVisibility(View.VISIBLE);
        } else {
            playlistRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // The previous error layout is removed first, so repeated failures do not stack
            // layouts.
            emptyContainer.removeAllViews();
            View view = null;
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The layout is chosen by comparing the message text with the three error strings, so
            // errorMessage must hold one of them.
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry requests the current page again, using the same page counter.
                    loadPlaylists();
                }
            });
            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(view);
        }
    }

    /**
     * Filters the grid while the user types; submitting returns false so the SearchView keeps its
     * default submit handling.
     */
    SearchView.OnQueryTextListener searchQueryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (playlistAdapter != null) {
                // Filtering runs only while the search view is expanded, so changes to the query
                // while it is collapsed leave the list unchanged.
                if (!searchView.isIconified()) {
                    playlistAdapter.getFilter().filter(query);
                    playlistAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared so that only the search item from this menu is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // searchView is assigned here, and the query listener later reads it to check whether the
        // view is expanded.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchQueryListener);
    }

}
