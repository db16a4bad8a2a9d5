/*
 * Lists artists in a three-column grid, loaded page by page from the server, and opens an
 * AlbumsByArtistFragment for the tapped artist. onCreateView builds the views and starts the first
 * loadArtists. An endless-scroll listener fetches later pages, guarded by loading and stopped by
 * endReached. Each ArtistListTask result advances page and appends to artists. The first page
 * installs a new ArtistAdapter, and later pages only notify it. Empty or failed loads go to
 * showEmptyState, and a search submit pushes ArtistSearchFragment.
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

import app.adapter.ArtistAdapter;
import app.async.listener.ArtistListCallback;
import app.async.listener.ItemClickListener;
import app.async.model.Artist;
import app.async.task.ArtistListTask;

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

public class CategoriesFragment extends Fragment {

    /**
     * Shared with the adapter. Taps index into this list directly to find the artist to open.
     */
    private ArrayList<Artist> artists;
    private RecyclerView recyclerView;

    private ActivityHelper dataHelper;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private GridLayoutManager layoutManager;

    private ArtistAdapter adapter;

    /**
     * The page to fetch next. It increases only after a non-empty result, so a failure retries the
     * same page.
     */
    private int page = 1;
    /**
     * Always one of three string resources, because showEmptyState picks its layout by comparing
     * against exactly those.
     */
    private String errorMessage;

    /**
     * Becomes true on the first empty page and then blocks every scroll-triggered load.
     */
    private Boolean endReached = Boolean.FALSE;
    /**
     * Distinguishes the first load, which builds the adapter, from scroll loads, which only
     * refresh it.
     */
    private Boolean refreshRequested = Boolean.FALSE;
    /**
     * Blocks a second scroll-triggered load while one is in flight. It is cleared only in
     * onResult and on the offline path.
     */
    private Boolean loading = Boolean.FALSE;

    public CategoriesFragment() { }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        // Passes the tapped artist to AlbumsByArtistFragment under "item", which that fragment
        // requires. It hides the current fragment, adds the new one on the back stack and retitles
        // the action bar. The cast needs a MainActivity host.
        dataHelper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {

                Fragment fragment = new AlbumsByArtistFragment();
                Bundle args = new Bundle();
                args.putSerializable("item", artists.get(position));
                fragment.setArguments(args);

                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // The fragment at the index equal to the back-stack count is hidden, for example
                // index 0 with an empty stack, so the albums screen takes its place.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();

                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));

            }
        });

        //Init variables
        artists = new ArrayList<>();

        //Init views
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_cat);
        emptyContainer = (FrameLayout) v.findViewById(R.id.fl_empty);

        recyclerView = (RecyclerView) v.findViewById(R.id.rv_cat);
        // Header rows span all three columns, and each artist fills one cell, giving three artists
        // per row.
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) { return adapter.isHeader(position) ? layoutManager.getSpanCount() : 1; }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // Tells the list that content changes do not alter its own size, so adding pages does not
        // re-measure the RecyclerView.
        recyclerView.setHasFixedSize(true);

        //Handle recyclerView item clicks
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                dataHelper.handleClick(position, "");

            }
        }));

        // The page argument here is ignored. The request always uses the page field.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemCount) {
                // The flag is raised right away, so scroll events that arrive before the result
                // fall through instead of queuing duplicate loads.
                if(!endReached && !loading) {
                    loading = Boolean.TRUE;
                // Posting with no delay runs the load on a later pass of the main thread's queue,
                // outside the scroll callback. refreshRequested marks the result as a later page.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        refreshRequested = Boolean.TRUE;
                        loadArtists();
                    }
                }, 0);
            }
            }
        });

        // The first page loads immediately with refreshRequested false, so a non-empty result
        // creates the adapter.
        loadArtists();

        setHasOptionsMenu(true);
        return v;

    }

    /**
     * Shows a no-connection state instead of starting a task when no network is available.
     * Otherwise it requests the artist_list endpoint for the current page.
     */
    private void loadArtists() {

        //CHECK IF THERE'S INTERNET CONNECTION
        if(dataHelper.isNetworkAvailable()) {

            ArtistListTask task = new ArtistListTask(new ArtistListCallback() {

                @Override
                public void onStart() {

                    // The spinner is shown only while the list is still empty. Fetching more pages
                    // leaves the grid visible.
                    if(artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onResult(String status, String err_code, String err_msg, ArrayList<Artist> results) {

                    // Results that land after the fragment is detached are dropped, since
                    // getString and view updates need the activity.
                    if(getActivity()!=null) {

                        if (status.equals("1")) {

                            // Code "-1" under status "1" only raises the unauthorized-access
                            // dialog. The list and page stay as they were.
                            if (err_code.equals("-1")) {

                                dataHelper.showErrorDialog(getString(R.string.error_unauth_access), err_msg);

                            } else {

                                if (results.size() != 0) {

                                    // Example: a result for page 1 with artists makes page 2,
                                    // which the next scroll then requests.
                                    page++;
                                    artists.addAll(results);
                                    updateArtists();

                                } else {

                                    // With artists already shown, showEmptyState keeps the grid.
                                    // The no-artist layout appears only when the very first page
                                    // is empty.
                                    endReached = Boolean.TRUE;

                                    errorMessage = getString(R.string.err_no_artist_found);

                                    showEmptyState();

                                }

                            }

                        } else {

                            errorMessage = getString(R.string.err_server);
                            showEmptyState();

                        }

                        // Each finished result clears the spinner and the loading guard, so the
                        // next scroll can load again.
                        progressBar.setVisibility(View.GONE);
                        loading = Boolean.FALSE;

                    }

                }

            }, dataHelper.getApiRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));

            task.execute(String.valueOf(page));

        } else {

            // Without network, loading is cleared at once, so retry or a later scroll can start a
            // new attempt.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            loading = Boolean.FALSE;

        }

    }

    /**
     * Uses the field refreshRequested rather than the list size to choose between a new adapter
     * and a refresh.
     */
    private void updateArtists() {

        if(!refreshRequested) {

            adapter = new ArtistAdapter(getActivity(), artists);
            recyclerView.setAdapter(adapter);

            // Switches visibility back to the grid now that artists holds the first page.
            showEmptyState();

        } else {

            // Later pages: reuse the existing adapter
            adapter.notifyDataSetChanged();

        }

    }

    /**
     * Shows the grid when artists is non-empty. Otherwise it rebuilds the empty container with the
     * error layout that matches errorMessage, adding retry, downloads and offline-library buttons.
     */
    public void showEmptyState() {

        if(artists.size() > 0) {

            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {

            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);

            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            View emptyView = null;

            // Each branch matches one message that this class assigns. Any other value leaves
            // emptyView null.
            if(errorMessage.equals(getString(R.string.err_no_artist_found))) {

                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);

            } else if(errorMessage.equals(getString(R.string.err_internet_not_conn))) {

                emptyView = inflater.inflate(R.layout.layout_err_internet, null);

            } else if(errorMessage.equals(getString(R.string.err_server))) {

                emptyView = inflater.inflate(R.layout.layout_err_server, null);

            }

            TextView tvError = (TextView) emptyView.findViewById(R.id.tv_empty_msg);
            tvError.setText(errorMessage);

            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Retry repeats loadArtists with the unchanged page, so the same page is
                    // requested again.
                    loadArtists();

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

        // Menu items from the host or earlier fragments are removed, so only the search action
        // shows.
        menu.clear();

        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW | MenuItem.SHOW_AS_ACTION_IF_ROOM);

        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false means typing triggers nothing here and the SearchView keeps its
            // default behavior.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {

            // Stores the query in the shared static AppConfig.searchQuery, with spaces encoded,
            // for example "new artist" becomes "new%20artist", before the search screen is added
            // over this one.
            AppConfig.searchQuery = query.replace(" ", "%20");

            ArtistSearchFragment fragment = new ArtistSearchFragment();

            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            transaction.add(R.id.fragment, fragment, getString(R.string.search_artist));
            transaction.addToBackStack(getString(R.string.search_artist));
            transaction.commit();

            return true;

        }
    };

}
