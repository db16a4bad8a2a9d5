/*
 * Builds the home screen, fetches its content in one request and lets the user start playback or
 * open detail screens from it. onCreateView finds the views, sets up four horizontal lists and the
 * banner pager, creates empty data lists, then calls loadHomeData. loadHomeData runs a
 * HomeDataTask whose callback fills those lists, hides empty sections, binds adapters and may seed
 * the shared AppConfig playlist. Song taps write the shared AppConfig play state and pass a type
 * string to ActivityHelper.handleClick. The ActivityHelper listener uses that string to choose
 * between starting PlayerService, opening another fragment and starting an activity. Other screens
 * are added over this one with hide plus add on the back stack, so going back shows the home
 * fragment again.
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
import app.adapter.BannerPagerAdapter;
import app.adapter.SongAdapter2;
import app.async.task.HomeDataTask;
import app.async.listener.AdapterClickListener;
import app.async.listener.HomeCallback;
import app.async.listener.ItemClickListener;
import app.async.model.Album;
import app.async.model.Artist;
import app.async.model.Banner;
import app.async.model.Song;

import com.downloader.myanmarmusic.BaseActivity;
import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.MainActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByCatActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.RecyclerItemClickListener;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class HomeFragment extends Fragment {
    //---------------------variables--------------------------//
    private TextView artistAllText,songsAllText,recentAllText,albumsAllText;
    /**
     * Section containers whose visibility updateSectionVisibility switches by list size, plus
     * homeLayout, which wraps all sections and is shown only after a successful load.
     */
    private LinearLayout homeLayout,trendingLayout,artistLayout,recentLayout,albumsLayout;
    private SongAdapter2 trendingAdapter,recentAdapter;
    private ArtistAdapter2 artistAdapter;
    private AlbumAdapter2 albumAdapter;
    /**
     * The data lists are created once in onCreateView and only appended to. The click handlers
     * index them by adapter position, so they must stay in the same order as the adapters that
     * display them.
     */
    private ArrayList<Song> trendingItems,recentItems;
    private ArrayList<Banner> bannerItems;
    private BannerPagerAdapter bannerAdapter;
    private EnchantedViewPager bannerPager;
    private RecyclerView songList,artistList,albumList,recentList;
    private ArrayList<Artist> artistItems;
    private ArrayList<Album> albumItems;
    private CircularProgressBar progressBar;
    private LinearLayout adViewLayout;
    private LinearLayout adViewLayout2;
    private ActivityHelper musicPlayerHelper;
    private String errorMessage;
    private FrameLayout emptyContainer;
    /**
     * Local store of played songs, used to fill the recent section.
     */
    private DownloadManager localSongStore;
    /**
     * Tracks which section was tapped last ("trend" or "recent"). It is compared with
     * AppConfig.playingListKey to decide whether the shared playlist must be rebuilt.
     */
    private String currentCategory="";

    //search listener
    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the default SearchView handling, so searching
            // starts only on submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces are replaced with %20 before the query is stored for SearchFragment, for
            // example "love song" becomes "love%20song". No other characters are encoded.
            AppConfig.searchQuery=query.replace(" ","%20");
            SearchFragment newFragment = new SearchFragment();
            FragmentManager fragmentManager = getFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hides whatever fragment is registered under the home tag, so the search screen is
            // added on top rather than replacing it. If nothing carries that tag, the hide call
            // gets null.
            transaction.hide(fragmentManager.findFragmentByTag(getString(R.string.home)));
            transaction.add(R.id.fragment, newFragment, getString(R.string.search));
            // Adding to the back stack means Back pops the search screen and reverses the hide, so
            // the home screen reappears with its loaded data.
            transaction.addToBackStack(getString(R.string.search));
            transaction.commit();
            return true;
        }
    };

    //------------add and hide the sections of home page...........//
    private void updateSectionVisibility(){
        // The recent section needs at least three songs to be shown, while the other sections are
        // hidden only when empty. For example, two recent songs hide recent, but a single album
        // still shows albums.
        if(recentItems.size()<3){
            recentLayout.setVisibility(View.GONE);
        }else{
            recentLayout.setVisibility(View.VISIBLE);
        }
        if(trendingItems.size()==0){
            trendingLayout.setVisibility(View.GONE);
        }else{
            trendingLayout.setVisibility(View.VISIBLE);
        }
        if(artistItems.size()==0){
            artistLayout.setVisibility(View.GONE);
        }else{
            artistLayout.setVisibility(View.VISIBLE);
        }
        if(albumItems.size()==0){
            albumsLayout.setVisibility(View.GONE);
        }else{
            albumsLayout.setVisibility(View.VISIBLE);
        }
    }
    //----------operate home data-----------//
    private void loadHomeData() {
        // The network is checked before any request is built. When offline, no task runs and the
        // empty container shows the connection message with its Retry button instead.
        if (musicPlayerHelper.isNetworkAvailable()) {
            HomeDataTask homeDataTask=new HomeDataTask( new HomeCallback() {
                @Override
                public void onStart() {
                    // Hiding both the empty container and the content also resets the screen when
                    // Retry is pressed after an error.
                    emptyContainer.setVisibility(View.GONE);
                    homeLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onEnd(String status, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists, ArrayList<Song> songs) { // After completion of the data download
                    // When getActivity() returns null nothing is bound and the progress bar stays visible,
                    // but the two ad views below are still requested because they sit outside this
                    // check.
                    if(getActivity()!=null) {
                        // Only status "1" fills and binds the sections. Any other value leaves
                        // homeLayout hidden, as onStart set it, and shows the server error
                        // message.
                        if (status.equals("1")) {
                            //add data to the arrays
                            bannerItems.addAll(banners);
                            // Responses are appended, not swapped in, so the click handlers below
                            // read the same list objects that the sections display.
                            albumItems.addAll(albums);
                            artistItems.addAll(artists);
                            trendingItems.addAll(songs);
                            // Recent songs come from the local store, not from the server
                            // response.
                            recentItems.addAll(localSongStore.getRecentSongs(true,"15"));

                            //set tracks to mediaplayer from trendingsongs
                            if(AppConfig.playingSongs.size()==0){
                                // The playlist is seeded with the trending songs only when nothing
                                // is queued yet and the response has songs. The first song goes to
                                // the host activity's changeSong, which needs the host to be a
                                // BaseActivity.
                                if(songs.size()>0){
                                    AppConfig.playingSongs.addAll(songs);
                                    ((BaseActivity) getActivity()).changeSong(AppConfig.playingSongs.get(0), "home");
                                }
                            }

                            // Must run after the lists are filled, because it reads their sizes.
                            updateSectionVisibility();//add or hide the sections depending on the data size.
                            // bind data to UI
                            bannerAdapter=new BannerPagerAdapter(getActivity(),bannerItems);
                            bannerPager.setAdapter(bannerAdapter);
                            // With three or more banners the pager opens on the second page. With
                            // one or two it stays on the first.
                            if(bannerAdapter.getCount()>2){
                                bannerPager.setCurrentItem(1);
                            }
                            //bound to the artists
                            artistAdapter = new ArtistAdapter2(artistItems);
                            artistList.setAdapter(artistAdapter);
                            //for All popular song bound

                            trendingAdapter = new SongAdapter2(getActivity(), trendingItems, new AdapterClickListener() {
                                @Override
                                public void onClick() {

                                }

                                @Override
                                public void onItemClick(int position) {

                                    // Each tap checks the network again, because playback of these
                                    // songs is online even though the list is already loaded.
                                    if (musicPlayerHelper.isNetworkAvailable()) {
                                        AppConfig.isOnline = true;
                                        currentCategory="trend";
                                        // The shared playlist is rebuilt only when the tapped
                                        // section differs from the current source. Tapping another
                                        // song in the same section keeps the list and only moves
                                        // playPosition. Switching from "recent" to "trend" clears the
                                        // list, refills it and sets isNewPlayList.
                                        if(!AppConfig.playingListKey.equals(currentCategory)){
                                            AppConfig.playingSongs.clear();
                                            // The playlist gets every trending song, so a tap at
                                            // position 4 plays the fifth trending song and the
                                            // rest of the list follows it in order.
                                            AppConfig.playingSongs.addAll(trendingItems);
                                            AppConfig.playingListKey=currentCategory;
                                            AppConfig.isNewPlayList=true;
                                        }
                                        // playPosition is set on every tap, whether or not the list was
                                        // swapped, before handleClick runs.
                                        AppConfig.playPosition=position;
                                        // The songs type string has to match the check in the
                                        // ActivityHelper listener built in onCreateView, where it
                                        // leads to a PlayerService play intent.
                                        musicPlayerHelper.handleClick(position, getString(R.string.songs));

                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            songList.setAdapter(trendingAdapter);
                            //bound to the recent store
                            recentAdapter = new SongAdapter2(getActivity(), recentItems, new AdapterClickListener() {
                                @Override
                                public void onClick() {

                                }

                                @Override
                                public void onItemClick(int position) {
                                    if (musicPlayerHelper.isNetworkAvailable()) {
                                        // currentCategory is set before it is compared with
                                        // playingListKey. A tap here after a trending tap
                                        // therefore fails the equality check and rebuilds the
                                        // playlist from recentItems.
                                        currentCategory="recent";
                                        AppConfig.isOnline = true;
                                        if(!AppConfig.playingListKey.equals(currentCategory)){
                                            AppConfig.playingSongs.clear();
                                            AppConfig.playingSongs.addAll(recentItems);
                                            AppConfig.playingListKey=currentCategory;
                                            AppConfig.isNewPlayList=true;
                                        }
                                        AppConfig.playPosition=position;
                                        // The recent type string is handled like songs in the
                                        // ActivityHelper listener and leads to the same play
                                        // intent.
                                        musicPlayerHelper.handleClick(position, getString(R.string.recent));

                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                            recentList.setAdapter(recentAdapter);

                            //bind to the albums
                            albumAdapter = new AlbumAdapter2(albumItems);
                            albumList.setAdapter(albumAdapter);

                            // Content is revealed only at the end of the success path, after every
                            // adapter is attached.
                            homeLayout.setVisibility(View.VISIBLE);
                            errorMessage = getString(R.string.err_no_artist_found);
                        } else {
                            // Any status other than "1" is reported as a server error, whatever
                            // the server returned.
                            errorMessage = getString(R.string.err_server);
                            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
                            emptyContainer.setVisibility(View.VISIBLE);
                        }
                        // The progress bar is hidden on both outcomes. On failure the empty
                        // container shows the server error with its Retry.
                        progressBar.setVisibility(View.GONE);
                    }
                    // Both ad slots are requested after every completed load, successful or not.
                    musicPlayerHelper.showAdView(adViewLayout);
                    musicPlayerHelper.showAdView(adViewLayout2);
                }
            },musicPlayerHelper.getApiRequest(
                    "home", 0, "", "", "", "",
                    "", "", "", "", "", "", "", "",
                    "", AppConfig.currentUser.getId(), "",null)
            );

            // The callback's onStart and onEnd drive all of the view changes, so nothing after
            // this call may assume the data has arrived.
            homeDataTask.execute();
        } else {
            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_internet_not_conn));
            emptyContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }
    }
    //------------Search View set-up in the options menu------------//
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Clearing first drops items that the host or earlier fragments put in the menu, so only
        // this fragment's search item remains and it is not added twice.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // COLLAPSE_ACTION_VIEW makes the search field expand from the icon and collapse again when
        // the user leaves it.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // The listener opens the search fragment on submit.
        searchView.setOnQueryTextListener(searchListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
    //---------Create the fragment home------------------------//
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_home, container, false);
        //add option menu
        setHasOptionsMenu(true);

        // The listener dispatches on the type string. Songs and recent build a play intent, artist
        // opens a fragment, and albums and banner start SongByCatActivity. Any other string does
        // nothing.
        musicPlayerHelper = new ActivityHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int pos, String type) {
                Intent intent = null;
                if (type.equals(getString(R.string.songs))) {
                    intent = new Intent(getActivity(), PlayerService.class);
                } else if (type.equals(getString(R.string.recent))) {
                    intent = new Intent(getActivity(), PlayerService.class);
                } else if (type.equals(getString(R.string.artist))) {
                    AlbumsByArtistFragment newFragment = new AlbumsByArtistFragment();
                    Bundle artistBundle = new Bundle();
                    // The artist is passed as a Serializable under the key "item". The cast fails
                    // at runtime unless Artist implements Serializable.
                    artistBundle.putSerializable("item",(Serializable) artistItems.get(pos));
                    newFragment.setArguments(artistBundle);
                    FragmentTransaction transaction = getFragmentManager().beginTransaction();
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // The fragment hidden is the one at the index equal to the back stack entry
                    // count. With no entries that is index 0, the first fragment the manager
                    // holds.
                    transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                    transaction.add(R.id.fragment, newFragment, getString(R.string.albums));
                    transaction.addToBackStack(getString(R.string.albums));
                    transaction.commit();
                    ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
                } else if (type.equals(getString(R.string.albums))) {
                    Intent intent1 = new Intent(getActivity(), SongByCatActivity.class);
                    intent1.putExtra("type", getString(R.string.albums));
                    // Album id and name are read at the tapped position of albumItems, so that
                    // position must come from the album list.
                    intent1.putExtra("id",albumItems.get(pos).getId());
                    intent1.putExtra("name",albumItems.get(pos).getName());
                    startActivity(intent1);
                } else if (type.equals(getString(R.string.banner))) {
                    Intent intent1 = new Intent(getActivity(), SongByCatActivity.class);
                    intent1.putExtra("type", getString(R.string.banner));
                    intent1.putExtra("id",bannerItems.get(pos).getId());
                    intent1.putExtra("name",bannerItems.get(pos).getName());
                    // A banner also passes its songs, which album taps do not.
                    intent1.putExtra("songs",bannerItems.get(pos).getSongs());
                    startActivity(intent1);
                }
                // intent is non-null only in the songs and recent branches. This check keeps the
                // artist, albums and banner paths from starting the service.
                if ((type.equals(getString(R.string.songs)) || type.equals(getString(R.string.recent))) && intent != null) {
                    // The action string tells PlayerService to play. The song to play comes from
                    // the AppConfig playlist and position set before handleClick.
                    intent.setAction("action.ACTION_PLAY");
                    getActivity().startService(intent);
                }

            }

        });
        localSongStore = new DownloadManager(getActivity());
        adViewLayout = (LinearLayout) rootView.findViewById(R.id.ll_adView);
        adViewLayout2 = (LinearLayout) rootView.findViewById(R.id.ll_adView2);
        // The lists must exist before loadHomeData runs, because its callback appends to them and
        // reads their sizes.
        recentItems = new ArrayList<>();
        artistItems = new ArrayList<>();
        bannerItems = new ArrayList<>();
        albumItems = new ArrayList<>();
        trendingItems = new ArrayList<>();
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_home);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The error layout is inflated without a parent and then added to the container, so it is
        // shown whenever emptyContainer is visible.
        View emptyView = layoutInflater.inflate(R.layout.layout_err_internet, null);
        emptyContainer.addView(emptyView);
        emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry runs the whole load again, including the network check and the onStart
                // reset.
                loadHomeData();
            }
        });
        emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both other buttons lead to offline screens: downloads here and the local music
                // library below, so the user has somewhere to go when loading fails.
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
        bannerPager = (EnchantedViewPager) rootView.findViewById(R.id.viewPager_home);

        // These enable the scaling and fading effects between banner pages.
        bannerPager.useScale();
        bannerPager.useAlpha();
        artistList = (RecyclerView) rootView.findViewById(R.id.rv_home_artist);
        // Each list gets its own LinearLayoutManager because a layout manager can be attached to
        // only one RecyclerView at a time.
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistList.setLayoutManager(llm);
        artistList.setItemAnimator(new DefaultItemAnimator());
        // Fixed size lets the list skip relayout of itself when its adapter content changes.
        artistList.setHasFixedSize(true);
        albumList = (RecyclerView) rootView.findViewById(R.id.rv_home_albums);
        LinearLayoutManager llm2 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(llm2);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        songList = (RecyclerView) rootView.findViewById(R.id.rv_home_songs);
        LinearLayoutManager llm3 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songList.setLayoutManager(llm3);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        recentList = (RecyclerView) rootView.findViewById(R.id.rv_home_recent);
        LinearLayoutManager llm4 = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(llm4);
        recentList.setItemAnimator(new DefaultItemAnimator());
        recentList.setHasFixedSize(true);
        homeLayout = (LinearLayout) rootView.findViewById(R.id.ll_home);
        trendingLayout=(LinearLayout)rootView.findViewById(R.id.ll_trending);
        artistLayout=(LinearLayout)rootView.findViewById(R.id.ll_artist);
        albumsLayout=(LinearLayout)rootView.findViewById(R.id.ll_albums);
        recentLayout=(LinearLayout)rootView.findViewById(R.id.ll_recent);
        artistAllText=(TextView)rootView.findViewById(R.id.tv_home_artist_all);
        songsAllText=(TextView)rootView.findViewById(R.id.tv_home_songs_all);
        albumsAllText=(TextView)rootView.findViewById(R.id.tv_home_albums_all);
        recentAllText=(TextView)rootView.findViewById(R.id.tv_home_recent_all);
        // Called only after every view field above has been assigned, because the load callbacks
        // touch emptyContainer, homeLayout, the progress bar and all four lists.
        loadHomeData();
        //goto albums of clicked artists
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                musicPlayerHelper.handleClick(position, getString(R.string.artist));
            }
        }));
        //goto album uis
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                musicPlayerHelper.handleClick(position, getString(R.string.albums));
            }
        }));
        //goto artist uis
        artistAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "all" link for artists opens CategoriesFragment over the current screen and
                // tags it with the artist string.
                CategoriesFragment newFragment = new CategoriesFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, newFragment, getString(R.string.artist));
                transaction.addToBackStack(getString(R.string.artist));
                transaction.commit();
                ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
            }
        });
        //goto album all
        albumsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same hide, add and back stack pattern, opening the full album list.
                AlbumsFragment newFragment = new AlbumsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, newFragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();
                ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        //go to songs all
        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same pattern, opening the full song list under the all-songs tag.
                AllSongsFragment newFragment = new AllSongsFragment();
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, newFragment, getString(R.string.all_songs));
                transaction.addToBackStack(getString(R.string.all_songs));
                transaction.commit();
                ((MainActivity)getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));
            }
        });
        //show page 1 of the dashboard pager
        recentAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    // navigationView is a static field on DashboardFragment. Any exception is caught,
                    // so the tap simply does nothing when the pager cannot be switched to page 1.
                    DashboardFragment.navigationView.changeCurrentItem(1);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });

        // Views are returned before loadHomeData finishes, and its callback fills them in later.
        return rootView;
    }

}
