/*
 * Runs one combined search for AppConfig.searchQuery and shows songs, artists and albums in three
 * horizontal lists, each with a count and a header that opens a fuller screen. onCreateView binds
 * the views, ads and click listeners, then calls searchSongs. The SearchView's submit listener
 * stores a new query, clears the lists and calls searchSongs again. searchSongs sends a single
 * "song_search" request for page 1; its callback fills all three lists, sets the counts and calls
 * showResults, which builds new adapters and then updateEmptyState. searchCount lets only the
 * latest request's answer change the screen.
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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter2;
import app.adapter.ArtistAdapter2;
import app.adapter.SongAdapter2;
import app.async.task.SearchTask;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.listener.SearchListener;
import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Song;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    /**
     * Created in onCreateView; used for network checks, building the request, ads and dispatching
     * artist and album taps to SongByCatActivity.
     */
    private ActivityHelper helper;

    /**
     * Created in onCreateView and filled only by the latest search's callback; updateEmptyState,
     * the count labels and the click handlers all read them.
     */
    private ArrayList<Song> songs;
    private ArrayList<Artist> artists;
    private ArrayList<Album> albums;

    /**
     * Section containers; updateEmptyState shows each one only when its list has items.
     */
    private LinearLayout songsLayout, artistsLayout, albumsLayout;
    /**
     * Headers whose clicks open SearchSongsFragment, AlbumsFragment3 and ArtistSearchFragment over
     * this fragment.
     */
    private TextView songsAllText, albumsText, artistsText;
    /**
     * Show each list's size in parentheses, for example "(12)" for twelve songs.
     */
    private TextView artistCountText, albumCountText, songCountText;
    /**
     * Holds the three sections; onStart hides it while a search runs and updateEmptyState shows it
     * when any list has items.
     */
    private LinearLayout resultsLayout;

    private CircularProgressBar progressBar;

    private RecyclerView songsRecycler;
    private RecyclerView artistsRecycler;
    private RecyclerView albumsRecycler;

    private FrameLayout emptyContainer;
    /**
     * updateEmptyState matches this against err_no_data_found, err_internet_not_conn and
     * err_server to choose which error layout to inflate.
     */
    private String errorMessage;

    /**
     * Rebuilt on every successful result; null until the first one, which is why queryListener
     * checks them before notifying.
     */
    private SongAdapter2 songAdapter;
    private ArtistAdapter2 artistAdapter;
    private AlbumAdapter2 albumAdapter;

    /**
     * Kept from onCreateOptionsMenu.
     */
    private SearchView searchView;
    /** Counts the searches sent, so the answer to an earlier one is dropped. */
    private int searchCount;

    /**
     * onQueryTextSubmit stores the encoded query, empties all three result lists and starts a new search, but only
     * when online. Otherwise it only shows a toast. It returns true whether or not a search was
     * started.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {

            if (helper.isNetworkAvailable()) {

                // Spaces become %20, so "love song" is sent as "love%20song"; AlbumsFragment3
                // reads the same global value.
                AppConfig.searchQuery = query.replace(" ", "%20");
                songs.clear();
                artists.clear();
                albums.clear();

                // Notifying right after clearing keeps the lists from showing the previous query's
                // rows while the new search runs.
                if (songAdapter != null) {
                    songAdapter.notifyDataSetChanged();
                }
                if (albumAdapter != null) {
                    albumAdapter.notifyDataSetChanged();
                }
                if (artistAdapter != null) {
                    artistAdapter.notifyDataSetChanged();
                }

                searchSongs();
            } else {
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }

            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves text changes to the SearchView; searching happens only on
            // submit.
            return false;
        }
    };


    // get search data
    private void searchSongs() {
        if (helper.isNetworkAvailable()) {
            // Each call takes a new number; if search 1 answers after search 2 has started, search
            // is 1 and searchCount is 2, so that answer is dropped.
            final int search = ++searchCount;

            new SearchTask(new SearchListener() {
                @Override
                public void onStart() {
                    // Only songs is cleared here; artists and albums are emptied by queryListener,
                    // and the retry button appears only when all three lists are already empty.
                    songs.clear();
                    // The results and error areas stay hidden while the spinner shows.
                    resultsLayout.setVisibility(View.GONE);
                    emptyContainer.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
                @Override
                public void onSearchResult(String success, final ArrayList<Song> songsData, final ArrayList<Artist> artistsData, final ArrayList<Album> albumsData) {
                    // A stale answer returns before touching anything, including the spinner; the
                    // newer request's answer hides it.
                    if (search != searchCount) {
                        return;
                    }
                    // Results are applied only while getActivity() is non-null. Otherwise they are dropped,
                    // but the progress bar is still hidden.
                    if (getActivity() != null) {
                        // Status "1" is success; anything else sets the server error, which
                        // updateEmptyState draws only if all three lists are empty.
                        if (success.equals("1")) {

                            // message shown if all result lists stay empty
                            errorMessage = getString(R.string.err_no_data_found);

                            // add loaded items to the old arraylist
                            songs.addAll(songsData);
                            artists.addAll(artistsData);
                            albums.addAll(albumsData);

                            // Counts are taken after appending, so they match what the adapters
                            // will show.
                            albumCountText.setText("(" + albums.size() + ")");
                            artistCountText.setText("(" + artists.size() + ")");
                            songCountText.setText("(" + songs.size() + ")");
                            showResults();

                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                    }

                    progressBar.setVisibility(View.GONE);
                }
            }, helper.getApiRequest("song_search", 1, "", "", AppConfig.searchQuery, "", "", "", "", "", "", "", "", "", "", AppConfig.currentUser.getId(), "", null)).execute();


        } else {
            // Offline, nothing is sent and searchCount is left unchanged; the internet error
            // layout appears if all lists are empty.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    // display results
    private void showResults() {

        // initialize adapter
        songAdapter = new SongAdapter2(getActivity(), songs, new AdapterClickListener() {
            // A tap copies the whole songs list into AppConfig.playingSongs and sets playPosition
            // to the tapped index, for example 3 for the fourth song. These flags are set before
            // PlayerService is started with "action.ACTION_PLAY".
            @Override
            public void onItemClick(int position) {
                AppConfig.isNewPlayList = true;
                AppConfig.playingSongs.clear();
                AppConfig.playingSongs.addAll(songs);
                AppConfig.isOnline = true;
                AppConfig.playPosition = position;
                Intent startIntent = new Intent(getActivity(), PlayerService.class);
                startIntent.setAction("action.ACTION_PLAY");
                getActivity().startService(startIntent);
            }

            // No action for this callback.
            @Override
            public void onClick() {

            }
        });
        // set adapter
        songsRecycler.setAdapter(songAdapter);



        // initialize artist adapter
        artistAdapter = new ArtistAdapter2(artists);
        // The artist and album adapters get only their lists; taps on their rows are caught by the
        // touch listeners added in onCreateView.
        artistsRecycler.setAdapter(artistAdapter);

        // initialize album adapter
        albumAdapter = new AlbumAdapter2(albums);
        albumsRecycler.setAdapter(albumAdapter);

        // Called last so section visibility reflects the lists just bound.
        updateEmptyState();
    }

    // always check number of arraylist item for update main UI and error display
    public void updateEmptyState() {

        // When all three lists are empty, one error layout is shown. Otherwise only the non-empty
        // sections are shown: 4 songs, 0 artists and 2 albums hides just the artists section.
        if (songs.size() <= 0 && albums.size() <= 0 && artists.size() <= 0) {
            emptyContainer.setVisibility(View.VISIBLE);
            // Earlier error views are removed first so repeated calls don't stack layouts.
            emptyContainer.removeAllViews();
            View view;
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Chosen by string equality, so errorMessage has to hold exactly one of these three
            // strings.
            if (errorMessage.equals(getString(R.string.err_no_data_found))) {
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
            // Retry reruns searchSongs with the same AppConfig.searchQuery.
            btn_try_again.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    searchSongs();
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

        } else {

            resultsLayout.setVisibility(View.VISIBLE);

            if (songs.size() > 0) {
                songsLayout.setVisibility(View.VISIBLE);
            } else {
                songsLayout.setVisibility(View.GONE);
            }
            if (artists.size() > 0) {
                artistsLayout.setVisibility(View.VISIBLE);
            } else {
                artistsLayout.setVisibility(View.GONE);
            }
            if (albums.size() > 0) {
                albumsLayout.setVisibility(View.VISIBLE);
            } else {
                albumsLayout.setVisibility(View.GONE);
            }
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first leaves only the items from menu_search in the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Wiring queryListener here is what lets a submitted query replace the results.
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Everything below is set up before the closing searchSongs call, because its callbacks
        // touch these views and lists.
        View v = inflater.inflate(R.layout.activity_search, container, false);
        // Position is looked up in artists or albums depending on the type string. These are the
        // same string resources that the row listeners below pass to helper.handleClick. Any other type
        // opens SongByCatActivity with no extras.
        helper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);

                if (type.equals(getString(R.string.artist))) {
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artists.get(position).getId());
                    String artistName = artists.get(position).getName();
                    intent.putExtra("name", artistName);
                } else if (type.equals(getString(R.string.albums))) {
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albums.get(position).getId());
                    String albumName = albums.get(position).getName();
                    intent.putExtra("name", albumName);
                }
                startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));

        // Created before any search so the callbacks and queryListener find them.
        songs = new ArrayList<>();
        artists = new ArrayList<>();
        albums = new ArrayList<>();

        LinearLayout adContainer, adContainer2;
        adContainer = (LinearLayout) v.findViewById(R.id.ll_adView);
        adContainer2 = (LinearLayout) v.findViewById(R.id.ll_adView2);


        // Both ad slots are filled through helper.
        helper.showAdView(adContainer);
        helper.showAdView(adContainer2);

        emptyContainer = (FrameLayout) v.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) v.findViewById(R.id.pb_search);

        artistsRecycler = (RecyclerView) v.findViewById(R.id.rv_search_artist);
        // All three lists scroll horizontally as single rows.
        LinearLayoutManager llm_artistsRecycler = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistsRecycler.setLayoutManager(llm_artistsRecycler);
        artistsRecycler.setItemAnimator(new DefaultItemAnimator());
        artistsRecycler.setHasFixedSize(true);


        albumsRecycler = (RecyclerView) v.findViewById(R.id.rv_search_albums);
        LinearLayoutManager llm_albumsRecycler = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumsRecycler.setLayoutManager(llm_albumsRecycler);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);


        songsRecycler = (RecyclerView) v.findViewById(R.id.rv_search_songs);
        LinearLayoutManager llm_songsRecycler = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsRecycler.setLayoutManager(llm_songsRecycler);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        resultsLayout = (LinearLayout) v.findViewById(R.id.ll_search);
        songsLayout = (LinearLayout) v.findViewById(R.id.ll_search_song);
        artistsLayout = (LinearLayout) v.findViewById(R.id.ll_search_artist);
        albumsLayout = (LinearLayout) v.findViewById(R.id.ll_search_albums);

        artistCountText = (TextView) v.findViewById(R.id.tv_search_artist_tot);
        albumCountText = (TextView) v.findViewById(R.id.tv_search_albums_tot);
        songCountText = (TextView) v.findViewById(R.id.tv_search_songs_tot);

        artistsText = (TextView) v.findViewById(R.id.tv_search_artist);
        songsAllText = (TextView) v.findViewById(R.id.tv_search_songs_all);
        albumsText = (TextView) v.findViewById(R.id.tv_search_albums);


        // Each touch listener passes the string that helper's callback compares, so the tapped
        // position is looked up in the matching list.
        artistsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                helper.handleClick(position, getString(R.string.artist));
            }
        }));


        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                helper.handleClick(position, getString(R.string.albums));
            }
        }));

        // Hides the fragment at index getBackStackEntryCount in the manager's fragment list (index
        // 0 with an empty back stack, 1 with one entry), adds the new screen into R.id.fragment,
        // and records the transaction on the back stack so Back returns here.
        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SearchSongsFragment fragment = new SearchSongsFragment();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.search_songs));
                fragmentTransaction.addToBackStack(getString(R.string.search_songs));
                fragmentTransaction.commit();
            }
        });

        // Same transaction as the songs header, with ArtistSearchFragment and the search_artist
        // tag.
        artistsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistSearchFragment fragment = new ArtistSearchFragment();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.search_artist));
                fragmentTransaction.addToBackStack(getString(R.string.search_artist));
                fragmentTransaction.commit();
            }
        });

        // Opens AlbumsFragment3, which pages album results for the same AppConfig.searchQuery.
        albumsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumsFragment3 fragment = new AlbumsFragment3();

                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                fragmentTransaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                fragmentTransaction.add(R.id.fragment, fragment, getString(R.string.search_albums));
                fragmentTransaction.addToBackStack(getString(R.string.search_albums));
                fragmentTransaction.commit();
            }
        });

        // The first search runs with whatever AppConfig.searchQuery holds when the view is
        // created.
        searchSongs();
        // Without this, onCreateOptionsMenu is not called and the SearchView never gets
        // queryListener.
        setHasOptionsMenu(true);
        return v;
    }
}
