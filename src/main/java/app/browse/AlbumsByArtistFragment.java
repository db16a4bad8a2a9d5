/*
 * Shows one artist's albums in a two-column grid, fetched page by page from the server, and opens
 * a song list when an album or the all-songs row is tapped. onCreateView reads the artist from the
 * "item" argument, builds the views and calls loadAlbums once. Later pages come from the
 * endless-scroll listener, and the loading flag keeps scroll events from starting overlapping
 * requests. The AlbumListTask callback appends results, advances page and sets endReached on an
 * empty page. When the list is empty, showEmptyState replaces the grid with an error layout, and
 * submitting a search pushes AlbumsFragment3 onto the back stack.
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
import android.widget.LinearLayout;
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
import app.async.model.Artist;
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

public class AlbumsByArtistFragment extends Fragment {

    /**
     * Every page received so far, in arrival order. The adapter is built over this same list, so
     * appending to it and notifying the adapter is enough to show new rows.
     */
    private ArrayList<Album> albums;
    private RecyclerView recyclerView;

    private ActivityHelper dataHelper;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private GridLayoutManager layoutManager;

    private AlbumAdapter adapter;

    /**
     * The next page to request. It starts at 1 and moves up only after a non-empty result, so a
     * failed or empty request asks for the same page again.
     */
    private int page = 1;
    /**
     * Holds one of three string resources, and showEmptyState compares against them to pick the
     * error layout, so any new message needs a matching branch there.
     */
    private String errorMessage;

    private TextView artistNameView;
    private LinearLayout allSongsLayout;

    private Artist artist;

    /**
     * Set once a page comes back empty. After that, scrolling never starts another request.
     */
    private Boolean endReached = Boolean.FALSE;
    /**
     * False until the first scroll-triggered load, so the first successful page creates the
     * adapter and every later page only notifies it.
     */
    private Boolean refreshRequested = Boolean.FALSE;
    /**
     * Blocks a second scroll-triggered load while one is in flight. It is cleared only in
     * onResult and on the offline path.
     */
    private Boolean loading = Boolean.FALSE;

    public AlbumsByArtistFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_albums_by_art, container, false);

        // The type tag picks the destination. An empty tag opens the tapped album's songs, and
        // "all" opens every song of the artist, using the artist's id and name instead of a row.
        dataHelper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {

                Intent intent = new Intent(getActivity(), SongByCatActivity.class);

                switch (type) {

                    case "" :
                        intent.putExtra("type", getString(R.string.albums));
                        intent.putExtra("id", adapter.getItem(position).getId());
                        intent.putExtra("name", adapter.getItem(position).getName());
                        break;

                    case "all" :
                        intent.putExtra("type", getString(R.string.artist));
                        intent.putExtra("id", artist.getId());
                        intent.putExtra("name", artist.getName());
                        break;

                }

                startActivity(intent);

            }
        });

        //Init variables
        albums = new ArrayList<>();
        // A new view starts the list again from the first page.
        page = 1;
        endReached = Boolean.FALSE;
        refreshRequested = Boolean.FALSE;
        // The caller must supply an Artist under "item", as CategoriesFragment does. Without it,
        // artist is null and the following calls on it throw.
        artist = (Artist) getArguments().getSerializable("item");

        //Init views
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_albums);
        emptyContainer = (FrameLayout) v.findViewById(R.id.fl_empty);
        artistNameView = (TextView) v.findViewById(R.id.tv_artist);
        allSongsLayout = (LinearLayout) v.findViewById(R.id.ll_artist_all_songs);

        recyclerView = (RecyclerView) v.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // Rows that the adapter marks as full width take both columns, and ordinary albums take
        // one column each, so they sit two to a row.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return adapter.isFullWidth(position) ? layoutManager.getSpanCount() : 1;
            }
        });
        // Stops the grid from taking part in nested scrolling with a parent view.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);

        //Load data into views
        artistNameView.setText(artist.getName());

        // The position argument is ignored in the "all" branch, so 0 is only a filler value.
        allSongsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dataHelper.handleClick(0, "all");

            }
        });

        //Handle recyclerView item clicks
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                dataHelper.handleClick(position, "");

            }
        }));

        // The listener's own page argument is not used. loadAlbums reads the page field, which
        // only advances on success.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // Sets loading before posting, so further scroll callbacks that arrive before the
                // request finishes fall through.
                if(!endReached && !loading) {
                    loading = Boolean.TRUE;
                // A zero delay still runs the load on a later pass of the main thread's queue,
                // after the current scroll callback has returned. refreshRequested is set first,
                // so the result reuses the adapter.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshRequested = Boolean.TRUE;
                        loadAlbums();
                    }
                }, 0);
            }
            }
        });

        // Initial load of the first page. It runs with refreshRequested false, so its result
        // creates the adapter.
        loadAlbums();

        setHasOptionsMenu(true);
        return v;

    }

    private void loadAlbums() {

        //CHECK IF THERE'S INTERNET CONNECTION
        if(dataHelper.isNetworkAvailable()) {

            AlbumListTask task = new AlbumListTask(new AlbumListCallback() {

                @Override
                public void onStart() {

                    // The spinner and hidden views apply only before any album has arrived.
                    // Loading a later page leaves the visible grid alone.
                    if(albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onResult(String status, String err_code, String err_msg, ArrayList<Album> results) {

                    // The result can arrive after the fragment has left its activity. In that case
                    // nothing is touched, because getString and the dialogs need the activity.
                    if(getActivity() != null) {

                        if (status.equals("1")) {

                            // Status "1" with error code "-1" shows a dialog instead of updating
                            // the list, and it leaves page unchanged.
                            if (err_code.equals("-1")) {

                                dataHelper.showErrorDialog(getString(R.string.error_unauth_access), err_msg);

                            } else {

                                if (results.size() != 0) {

                                    // Example: the first request sends page 1. Once it returns
                                    // albums, page becomes 2, and the next scroll asks for page 2.
                                    page++;
                                    albums.addAll(results);
                                    updateAlbums();

                                } else {

                                    // When an empty page follows earlier albums, showEmptyState
                                    // just keeps the grid visible. The no-albums layout appears
                                    // only when nothing was ever loaded.
                                    endReached = Boolean.TRUE;

                                    errorMessage = getString(R.string.err_no_albums_found);

                                    // If no page has filled yet, adapter is still null. The
                                    // resulting exception is caught and printed so that the empty
                                    // state still shows.
                                    try {

                                        adapter.hideLoading();

                                    } catch (Exception e) {

                                        e.printStackTrace();

                                    }

                                    showEmptyState();

                                }

                            }

                        } else {

                            errorMessage = getString(R.string.err_server);
                            showEmptyState();

                        }

                        // Every completed result reaches these lines. Clearing loading here is
                        // what lets the next scroll event fetch again.
                        progressBar.setVisibility(View.GONE);
                        loading = Boolean.FALSE;

                    }

                }

            }, dataHelper.getApiRequest("artist_album_list", page, "", artist.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", null));

            // The request built above already carries the artist id and the current page. The same
            // page number is also passed as the task argument.
            task.execute(String.valueOf(page));

        } else {

            // With no network, no task runs and loading is cleared at once, so a later scroll or
            // the retry button can try again.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            loading = Boolean.FALSE;

        }

    }

    /**
     * Chooses between installing a fresh adapter and refreshing the current one, based on whether
     * a scroll has asked for more.
     */
    private void updateAlbums() {

        if(!refreshRequested) {

            adapter = new AlbumAdapter(getActivity(), albums, Boolean.TRUE);
            recyclerView.setAdapter(adapter);

            // Called here to swap the spinner-hidden grid back into view, since albums is now
            // non-empty.
            showEmptyState();

        } else {

            // Later pages: reuse the existing adapter
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * With albums present, it only makes the grid visible. Otherwise it rebuilds the empty
     * container with a layout matched to errorMessage, wiring retry, downloads and offline-library
     * buttons.
     */
    public void showEmptyState() {

        if(albums.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {

            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View emptyView = null;

            // Only the three messages that this class sets are recognised. A different
            // errorMessage leaves emptyView null.
            if(errorMessage.equals(getString(R.string.err_no_albums_found))) {

                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);

            } else if(errorMessage.equals(getString(R.string.err_internet_not_conn))) {

                emptyView = inflater.inflate(R.layout.layout_err_internet, null);

            } else if(errorMessage.equals(getString(R.string.err_server))) {

                emptyView = inflater.inflate(R.layout.layout_err_server, null);

            }

            TextView tvError = (TextView) emptyView.findViewById(R.id.tv_empty_msg);
            tvError.setText(errorMessage);

            // Retry calls loadAlbums directly, with the current page and refreshRequested values.
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    loadAlbums();

                }
            });

            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            emptyView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyContainer.addView(emptyView);

        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clears items added by the host or earlier fragments, so only the search action remains.
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling. Only a submit
            // acts.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Spaces become %20 in the shared static AppConfig.searchQuery before the search
            // fragment is added. Example: "love song" is stored as "love%20song".
            AppConfig.searchQuery = query.replace(" ", "%20");

            AlbumsFragment3 fragment = new AlbumsFragment3();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides the fragment at the index equal to the back-stack entry count, for example
            // index 0 when the stack is empty. The search screen is added over it, and Back
            // reverses both steps.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.search_albums));
            transaction.addToBackStack(getString(R.string.search_albums));
            transaction.commit();

            return true;

        }
    };

}
