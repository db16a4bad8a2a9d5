/*
 * Searches albums matching AppConfig.searchQuery and shows them in a two-column grid, one page at
 * a time. onCreateView sets up the grid, its scroll and click listeners, and starts the first
 * searchAlbums call. The search menu's submit listener resets paging and searches again. Each
 * searchAlbums call sends a "song_search" request of type "album" for the current pageNumber. Its
 * callback appends results, advances the page, and then either builds the adapter or notifies it.
 * pageNumber, endReached, reloading and loadingMore are shared by these paths, and
 * updateEmptyState picks its error layout by comparing errorMessage with string resources.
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
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.async.listener.AlbumListCallback;
import app.async.task.AlbumListTask;
import app.async.listener.ItemClickListener;
import app.async.model.Album;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment3 extends Fragment {

    /**
     * Created in onCreateView; used here for network checks, building the API request, the error
     * dialog and the click dispatch that opens SongByCatActivity.
     */
    private ActivityHelper helper;

    /**
     * Created in onCreateView and passed to each new AlbumAdapter; pages are appended to it, and
     * only onQueryTextSubmit empties it.
     */
    private ArrayList<Album> albums;
    private RecyclerView albumsRecycler;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private AlbumAdapter albumAdapter;

    /**
     * updateEmptyState matches this against err_no_albums_found, err_internet_not_conn and
     * err_server to choose which error layout to inflate.
     */
    private String errorMessage;
    /**
     * Next page to request; starts at 1 and rises by one after each non-empty result, so pages are
     * fetched as 1, 2, 3 in order.
     */
    private int pageNumber = 1;
    /**
     * endReached stops onLoadMore once an empty page arrives; reloading makes showAlbums notify
     * the existing adapter instead of building one; loadingMore blocks a second scroll-triggered
     * request until the callback, or the offline branch, clears it.
     */
    private Boolean endReached = false, reloading = false, loadingMore = false;
    /**
     * Attached to the SearchView in onCreateOptionsMenu.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            if (helper.isNetworkAvailable()) {
                // A new query restarts at page 1 with reloading and endReached false, so its first
                // page builds a fresh adapter and it pages to its own end.
                pageNumber = 1;
                reloading = false;
                endReached = false;
                // Spaces become %20 before the query is stored globally for getApiRequest, so "old
                // songs" is sent as "old%20songs".
                AppConfig.searchQuery = query.replace(" ", "%20");
                // The list is emptied and the adapter notified before the request, so the grid
                // stops showing the previous query's albums.
                albums.clear();
                if (albumAdapter != null) {
                    albumAdapter.notifyDataSetChanged();
                }
                searchAlbums();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }

            // Returns true even when offline, reporting the submit as handled in both cases.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves text changes to the SearchView's default handling; searching
            // happens only on submit.
            return false;
        }
    };


    // get albums
    private void searchAlbums() {
        // Offline, nothing is sent: the internet error goes through updateEmptyState and
        // loadingMore is cleared so a later scroll can try again.
        if (helper.isNetworkAvailable()) {

            new AlbumListTask(new AlbumListCallback() {

                @Override
                public void onStart() {
                    // The full-screen progress bar appears only when nothing is loaded yet; later
                    // pages keep the grid visible while they load.
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        albumsRecycler.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onResult(String status, String code, String message, final ArrayList<Album> result) {
                    // Answers that arrive while getActivity() is null are dropped, since getString
                    // and the views below need an attached activity.
                    if (getActivity() != null) {
                        // Status "1" means the request succeeded; any other status is shown as a
                        // server error.
                        if (status.equals("1")) {

                            // Code "-1" shows the server message in an alert and leaves the list
                            // and page number unchanged.
                            if (code.equals("-1")) {
                                helper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else {
                                // A non-empty page advances pageNumber, so after page 1 returns
                                // albums the next call asks for page 2.
                                if (result.size() != 0) {
                                    pageNumber++;
                                    // add loaded items to the old arraylist
                                    albums.addAll(result);
                                    showAlbums();
                                } else {
                                    // An empty page ends paging for this query; updateEmptyState
                                    // shows the no-albums layout only if the list is still empty,
                                    // otherwise it keeps the grid.
                                    endReached = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    // albumAdapter is still null when the first page of the first
                                    // query comes back empty, so the call is wrapped and any
                                    // exception is only printed.
                                    try {
                                        albumAdapter.hideLoading();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyState();
                                }
                            }

                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        // Both the success and failure branches end here, so the spinner is hidden
                        // and loadingMore cleared after every answer, including code "-1".
                        progressBar.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                }
            }, helper.getApiRequest("song_search", pageNumber, "", "", AppConfig.searchQuery, "album", "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null)).execute();

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loadingMore = false;
        }
    }

    // display all albums
    private void showAlbums() {
        // Scroll-triggered loads set reloading to true and only notify the adapter of the appended
        // items; the first page of a query builds a new adapter over the whole list.
        if (!reloading) {

            // initialize adapter
            albumAdapter = new AlbumAdapter(getActivity(), albums, true);
            albumsRecycler.setAdapter(albumAdapter);
            updateEmptyState();

        } else {
            albumAdapter.notifyDataSetChanged();
        }
    }

    // always check number of arraylist item for update main UI and error display
    public void updateEmptyState() {

        // With at least one album the grid is shown; otherwise the error area is rebuilt.
        if (albums.size() > 0) {
            albumsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Earlier error views are removed first so repeated calls don't stack layouts in the
            // container.
            emptyContainer.removeAllViews();
            View view;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The layout is chosen by string equality, so errorMessage has to hold exactly one of
            // these three strings.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            } else {
                view = null;
            }
            TextView tv_message = (TextView) view.findViewById(R.id.tv_empty_msg);
            tv_message.setText(errorMessage);

            View btn_try_again = view.findViewById(R.id.btn_empty_try);
            // Retry reuses the current pageNumber and AppConfig.searchQuery; nothing is reset.
            btn_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchAlbums();
                }
            });

            View btn_try_downloads = view.findViewById(R.id.btn_empty_downloads);
            // The download and music-library buttons each start their activity on every click.
            btn_try_downloads.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(i);
                }
            });

            View btn_try_music_lib = view.findViewById(R.id.btn_empty_music_lib);
            btn_try_music_lib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(i);
                }
            });

            emptyContainer.addView(view);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items from menu_search in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // Wiring queryListener here is what lets a submitted query reset paging and search again.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums, container, false);

        // The click callback looks the album up in albumAdapter by position, so it relies on
        // showAlbums having set an adapter; the type argument is ignored.
        helper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);

                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", albumAdapter.getItem(position).getId());
                String name = albumAdapter.getItem(position).getName();
                intent.putExtra("name", name);
                startActivity(intent);
            }

        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));

        // Created before the first searchAlbums call so the callbacks and queryListener find a
        // list.
        albums = new ArrayList<>();

        emptyContainer = (FrameLayout) v.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_albums);

        albumsRecycler = (RecyclerView) v.findViewById(R.id.rv_albums);

        // Two columns per row.
        final GridLayoutManager llm_albumsRecycler = new GridLayoutManager(getActivity(), 2);
        albumsRecycler.setLayoutManager(llm_albumsRecycler);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        // The page and totalItemsCount arguments are ignored; pageNumber alone decides which page
        // is fetched.
        albumsRecycler.addOnScrollListener(new EndlessScrollListener(llm_albumsRecycler) {
            @Override
            public void onLoadMore(final int page, final int totalItemsCount) {

                if (!endReached) {
                    if (!loadingMore) {
                        // Set before posting so further scroll events don't queue another request;
                        // the search callback clears it.
                        loadingMore = true;
                        // load the next page
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // reloading makes showAlbums notify the existing adapter instead
                                // of replacing it. The zero-delay post runs the search on a later
                                // turn of the main thread's message loop, outside the scroll
                                // callback.
                                reloading = true;
                                searchAlbums();
                            }
                        }, 0);
                    }
                }
            }
        });

        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The empty type string reaches helper's callback, which does not use it.
                helper.handleClick(position, "");
            }
        }));

        // The first search uses whatever AppConfig.searchQuery holds, such as the query last
        // submitted in SearchFragment.
        searchAlbums();
        // Without this, onCreateOptionsMenu is not called and the SearchView never gets
        // queryListener.
        setHasOptionsMenu(true);
        return v;
    }
}
