/*
 * Shows a paged two-column grid of albums, loads more pages as the user scrolls, shows an error
 * layout when there is nothing to display, and opens the songs of a tapped album. onCreateView
 * wires the views, click handling and endless scrolling, then calls loadAlbums for the first page.
 * Each AlbumListTask result is appended to the shared albums list and advances page. The loading,
 * refreshing and noMoreAlbums flags coordinate the scroll listener with loadAlbums. emptyMessage
 * chooses which error layout showEmptyState inflates. Submitting a search stores the query in
 * AppConfig.searchQuery and stacks an AlbumsFragment3 on top.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.async.listener.AlbumListCallback;
import app.async.listener.ItemClickListener;
import app.async.model.Album;
import app.async.task.AlbumListTask;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {

    /**
     * The one list shared with the adapter. Every page is appended to it, so it holds all albums
     * loaded so far.
     */
    private ArrayList<Album> albums;
    private GridLayoutManager layoutManager;
    /**
     * Next page to request, starting at 1. It advances only when a page returns at least one
     * album.
     */
    private int page = 1;
    /**
     * noMoreAlbums stops scroll loads after an empty page. loading blocks overlapping
     * scroll-triggered requests. refreshing makes showAlbums notify the existing adapter instead
     * of building a new one.
     */
    private Boolean noMoreAlbums = false,
            refreshing = false,
            loading = false;

    private AlbumAdapter adapter;
    private CircularProgressBar progressBar;
    private RecyclerView recyclerView;
    private FrameLayout emptyView;
    /**
     * Holds one of three error strings, which showEmptyState compares against to pick a layout.
     */
    private String emptyMessage;
    private ActivityHelper musicHelper;

    public AlbumsFragment() {
    }

    /**
     * Without a network it shows the internet error at once. Otherwise it starts an AlbumListTask
     * for the current page, and its callbacks update the list and views.
     */
    private void loadAlbums() {
        if (musicHelper.isNetworkAvailable()) {
            new AlbumListTask(new AlbumListCallback() {
                @Override
                public void onResult(String s, String success, String message, ArrayList<Album> latestAlbums) {
                    // When getActivity() returns null, the result is dropped without touching any view or
                    // flag.
                    if (getActivity() != null) {
                        if (s.equals("1")) {
                            // A success of "-1" shows the unauthorized-access dialog with the
                            // server's message and leaves the list and page unchanged.
                            if(success.equals("-1")) {
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // A non-empty page, say 10 albums for page 2, is appended and
                                // moves page to 3. An empty page sets noMoreAlbums and removes the
                                // adapter's loading row.
                                if (latestAlbums.size() != 0) {
                                    page++;
                                    albums.addAll(latestAlbums);
                                    showAlbums();
                                } else {
                                    noMoreAlbums = true;
                                    emptyMessage = getString(R.string.err_no_albums_found);
                                    // adapter is only assigned once some albums arrive, so it can
                                    // be null when the first page is empty. The exception is
                                    // caught so the empty state still shows.
                                    try {
                                        adapter.hideLoading();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // If earlier pages exist, showEmptyState keeps the grid
                                    // visible, so the no-albums layout appears only for an empty
                                    // list.
                                    showEmptyState();
                                }
                            }
                        } else {
                            // Any result other than "1" is shown as a server error.
                            emptyMessage = getString(R.string.err_server);
                            showEmptyState();
                        }
                        // Runs for every result that reaches a live activity. It hides the spinner
                        // and lets the scroll listener request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner replaces the grid only while the list is empty;
                    // later page loads keep the grid on screen.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyView.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, musicHelper.getApiRequest("album_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            // The request is skipped and page is unchanged, so the retry button asks for the same
            // page again.
            emptyMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            loading = false;
        }

    }

    private void showAlbums() {
        // The first load builds the adapter over albums. Later scroll loads set refreshing and
        // call notifyDataSetChanged() on the existing adapter, which holds the same albums list.
        if (!refreshing) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            recyclerView.setAdapter(adapter);
            showEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    public void showEmptyState() {
        // Any loaded albums mean the grid is shown, whatever emptyMessage holds.
        if (albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Removes the previous error layout so that repeated calls show only one at a time.
            emptyView.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The message picks the no-albums, no-internet or server-error layout. Each one shows
            // the message text and has retry, downloads and music-library buttons.
            if (emptyMessage.equals(getString(R.string.err_no_albums_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // Retry calls loadAlbums again with the current page and flags.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadAlbums();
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
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyView.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The search item collapses into an action view and is shown in the bar when there is
        // room.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Typing alone does nothing; only a submitted query opens the search results.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces are replaced with %20 before storing, so "old songs" is saved as
            // "old%20songs".
            AppConfig.searchQuery = query.replace(" ", "%20");
            AlbumsFragment3 albumsFragment3 = new AlbumsFragment3();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment whose index equals the back-stack count, which is index 0 when
            // nothing is stacked. The search fragment is then added above it, and the back-stack
            // entry lets Back remove it again.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, albumsFragment3, getString(R.string.search_albums));
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();
            return true;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        // Item taps reach this listener through musicHelper.handleClick. It opens
        // SongByCatActivity with type set to albums and the album's id and name read from the
        // adapter.
        musicHelper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemId) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });

        albums = new ArrayList<>();
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
        emptyView = (FrameLayout) view.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_albums);
        
        // Two columns. The span lookup gives positions the adapter marks as full width a span of 2
        // instead of 1.
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // full-width items span every column of the grid
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFullWidth(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The item id is passed as an empty string, so only the position identifies the
                // tapped album.
                musicHelper.handleClick(position, "");
            }
        }));

        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Called as the list nears its end. Setting loading right away makes later scroll
                // events ignored until the request's result arrives.
                if (!noMoreAlbums && !loading) {
                    loading = true;
                    // A zero delay posts the load to the main thread's queue instead of running it
                    // inside the scroll callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Once set, refreshing stays true for this fragment, so every later
                            // showAlbums call notifies the existing adapter.
                            refreshing = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        // Requests the first page; setHasOptionsMenu then lets this fragment supply the search
        // menu.
        loadAlbums();
        setHasOptionsMenu(true);
        return view;
    }

}
