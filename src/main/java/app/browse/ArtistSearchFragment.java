/*
 * Shows artist search results in a three-column grid and loads them page by page from a remote API
 * through ArtistListTask. Each query change from the action-bar SearchView resets paging and the
 * list, bumps searchCount and calls loadArtists. Scrolling near the end of the grid requests the
 * next page. Each result callback compares the searchCount it captured with the current one to
 * drop stale answers, then either appends artists to the grid or builds an empty view chosen by
 * errorMessage. Item taps go to ActivityHelper.handleClick, and the listener given to
 * ActivityHelper pushes AlbumsByArtistFragment onto the back stack.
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
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArtistAdapter;
import app.async.task.ArtistListTask;
import app.async.listener.ArtistListCallback;
import app.async.listener.ItemClickListener;
import app.async.model.Artist;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ArtistSearchFragment extends Fragment {


    private RecyclerView recyclerView;
    private ArtistAdapter artistAdapter;
    private CircularProgressBar progressBar;

    /**
     * Next page to request: it starts at 1 and is reset to 1 by each new query. It is incremented
     * only when a page returns at least one artist, so a retry after an empty or failed page asks
     * for the same page again.
     */
    private int pageNumber = 1;
    /**
     * Backing list handed to ArtistAdapter and read by index in the album click handler; it is
     * cleared per query and appended to in onResult.
     */
    private ArrayList<Artist> artists;

    private FrameLayout emptyContainer;
    /**
     * Must equal one of the three error strings compared in updateEmptyView for an empty layout to
     * be chosen.
     */
    private String errorMessage;
    /**
     * isRefresh false makes showArtists build a fresh adapter, and true only notifies the existing
     * one; only the scroll handler sets it true.
     */
    private Boolean noResults = false, isRefresh = false, isLoading = false;
    /** Counts the queries typed, so the answer to an earlier one is dropped. */
    private int searchCount;

    private ActivityHelper musicClient;
    /**
     * Submit returns false and leaves the event unhandled; every text change starts a new search
     * instead. Offline, a change only shows a toast and leaves the list and paging as they were.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            if (musicClient.isNetworkAvailable()) {
                pageNumber = 1;
                isRefresh = false;
                noResults = false;
                // A new query also ends the last one's page load, whose answer is dropped.
                isLoading = false;
                searchCount++;
                // Spaces are encoded before the query is stored in the shared AppConfig field that
                // loadArtists reads when building the request; for example "new wave" becomes
                // "new%20wave".
                AppConfig.searchQuery = query.replace(" ", "%20");
                // Emptying the list also makes onStart show the full-screen progress bar for the
                // first page of the new query.
                artists.clear();
                if (artistAdapter != null)
                    artistAdapter.notifyDataSetChanged();
                loadArtists();
            } else
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return true;
        }
    };

    public ArtistSearchFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);

        // musicClient must exist before loadArtists or the query listener run, since both call
        // isNetworkAvailable on it.
        musicClient = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Fragment categorieFragment = new AlbumsByArtistFragment();

                Bundle bdl = new Bundle();
                bdl.putSerializable("item", artists.get(position));
                categorieFragment.setArguments(bdl);

                FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                // Hides the fragment whose index in the manager's list equals the back-stack entry
                // count, for example index 0 when nothing has been pushed yet.
                fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, categorieFragment, getString(R.string.albums));
                fragmentTransaction.addToBackStack(getString(R.string.albums));
                fragmentTransaction.commit();

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));


            }
        });


        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));


        // The list is created before the first loadArtists call below, because onStart and
        // onResult both use it.
        artists = new ArrayList<>();
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cat);
        GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(mLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new EndlessScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // isLoading blocks overlapping page requests. It is cleared in onResult, offline and by a new query,
                // while noResults stops paging until the query changes.
                if (!noResults && !isLoading) {
                    isLoading = true;
                    // A zero delay still moves loadArtists out of the scroll callback and into a
                    // later message on the main thread.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            isRefresh = true;
                            loadArtists();
                        }
                    }, 0);
                }
            }
        });
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        musicClient.handleClick(position, "");
                    }
                })
        );


        loadArtists();


        setHasOptionsMenu(true);
        return rootView;
    }

    private void loadArtists() {
        if (musicClient.isNetworkAvailable()) {
            // Captures the query generation for this request. For example, if "ab" is sent with
            // search 2 and typing "abc" raises searchCount to 3, the "ab" reply returns early and
            // touches neither the list nor the progress bar.
            final int search = searchCount;
            ArtistListTask artistListTask = new ArtistListTask(new ArtistListCallback() {
                @Override
                public void onStart() {
                    // Only a request made while the list is empty swaps in the progress bar; later
                    // pages keep the grid visible while loading.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String response, String success, String err_status, ArrayList<Artist> results) {
                    if (search != searchCount) {
                        return;
                    }
                    if (getActivity() != null) {
                        // Any response other than "1" is shown as a server error. A success value
                        // of "-1" goes to showErrorDialog instead of the list.
                        if (response.equals("1")) {
                            if (success.equals("-1")) {
                                musicClient.showErrorDialog(getString(R.string.error_unauth_access), err_status);
                            } else {
                                // An empty page sets noResults, which stops further paging until
                                // the query changes. On the first page the empty view then shows
                                // the no-artist layout, while on a later page updateEmptyView
                                // keeps the filled grid.
                                if (results.size() != 0) {
                                    pageNumber++;
                                    artists.addAll(results);
                                    showArtists();
                                } else {
                                    noResults = true;
                                    errorMessage = getString(R.string.err_no_artist_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Loading state is reset only while the fragment is attached; if the reply
                        // arrives after detaching, isLoading stays true.
                        progressBar.setVisibility(View.GONE);
                        isLoading = false;
                    }
                }
            }, musicClient.getApiRequest("song_search", pageNumber, "", "", AppConfig.searchQuery, "artist", "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null));

            artistListTask.execute();
        } else {
            // Offline, no task runs and pageNumber is unchanged, and clearing isLoading lets a
            // later scroll try again.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            isLoading = false;
        }
    }

    private void showArtists() {
        // The first page of a query gets a new adapter over the shared list; later pages only
        // notify the adapter already attached.
        if (!isRefresh) {
            artistAdapter = new ArtistAdapter(getActivity(), artists);

            recyclerView.setAdapter(artistAdapter);

            updateEmptyView();
        } else {
            artistAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the grid when any artist is loaded; otherwise it replaces the empty container's
     * contents with one error layout picked by comparing errorMessage to the three error strings.
     */
    public void updateEmptyView() {
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old error views are removed first, so repeated failures never stack layouts inside
            // the container.
            emptyContainer.removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View emptyView = null;
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }

            TextView tvMsg = (TextView) emptyView.findViewById(R.id.tv_empty_msg);
            tvMsg.setText(errorMessage);
            //Retry
            View btnRetry = emptyView.findViewById(R.id.btn_empty_try);
            // Retry repeats the request with the current pageNumber and query, and its progress
            // bar appears only while the list is still empty.
            btnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadArtists();
                }
            });

            //download
            View btnDownload = emptyView.findViewById(R.id.btn_empty_downloads);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(in);
                }
            });

            //offline music library
            View btnOfflineLib = emptyView.findViewById(R.id.btn_empty_music_lib);
            btnOfflineLib.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent in = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(in);
                }
            });

            // Each error layout is inflated with a null parent, so it is attached only here.
            emptyContainer.addView(emptyView);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing the menu first drops items added by the host activity, leaving only the search
        // action.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        MenuItemCompat.setShowAsAction(searchItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The listener is attached to the action view taken from this inflated item, so every menu
        // rebuild wires the same queryListener again.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

}
