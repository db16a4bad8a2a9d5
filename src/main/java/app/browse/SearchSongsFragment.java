/*
 * Reuses AllSongsFragment's paging, panels and play-queue handling, and changes only the request,
 * the list key and what the search box does. The constructor swaps in a listener that runs a new
 * search on submit: it resets the paging state and the shared list, then calls loadSongs.
 * request() sends AppConfig.searchQuery with the type "song". onCreateView sets the title and keys
 * the list by the query, so each search is compared as its own queue.
 */
package app.browse;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;

import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.AppConfig;

import okhttp3.RequestBody;

/**
 * Paged songs-only search for AppConfig.searchQuery, opened from the search screen's songs header.
 * Further pages load on scroll; the search box starts a new search; a tap plays from this list.
 */
public class SearchSongsFragment extends AllSongsFragment {

    public SearchSongsFragment() {
        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A new query starts again from page 1 with a new adapter.
                if (helper.isNetworkAvailable()) {
                    page = 1;
                    refreshing = false;
                    endReached = false;
                    // Spaces become %20 in the stored query, so the key and the request both use
                    // this form; "a b" gives the key "searcha%20b".
                    AppConfig.searchQuery = query.replace(" ", "%20");
                    listKey = "search" + AppConfig.searchQuery;
                    // Cleared in place, so the old adapter empties before the new first page
                    // builds a fresh one.
                    songs.clear();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    loadSongs();
                } else {
                    Toast.makeText(getActivity(), getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                }
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                // Typing does not filter; returning false leaves the change to the search view.
                return false;
            }
        };
    }

    @Override
    RequestBody request() {
        return helper.getApiRequest("song_search", page, "", "", AppConfig.searchQuery, "song", "", "", "", "", "",
                "", "", "", "", AppConfig.currentUser.getId(), "", null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The parent builds the views and sends the first page request. listKey is set below,
        // before that request's answer can run on the main thread.
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_songs));
        // The key names the query, so another search is another list.
        listKey = "search" + AppConfig.searchQuery;
        return rootView;
    }
}
