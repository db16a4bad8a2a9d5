/*
 * Pages through the server's latest-songs list, appending each page to one in-memory list shown in
 * a vertical RecyclerView with native ads mixed in. onCreateView resets paging and loads page 1;
 * EndlessScrollListener asks for more pages, guarded by the loading and endReached flags, and each
 * SongListTask result either appends and advances page or ends paging. The first successful page
 * builds the adapter over the same songs list, later pages only notify it. A tap copies the list
 * into the shared AppConfig playing cache and starts PlayerService; EventBus registration, held
 * from onStart to onStop, lets sticky Album events refresh the rows.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.async.task.SongListTask;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.listener.LatestSongsCallback;
import app.async.model.Album;
import app.async.model.Playlist;
import app.async.model.Song;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.EndlessScrollListener;
import com.downloader.utils.EventBusHolder;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment2 extends Fragment {
    private SongAdapter adapter;
    private RecyclerView songList;
    private ArrayList<Song> songs;
    private ActivityHelper songLoader;
    private CircularProgressBar loadingBar;
    private FrameLayout emptyContainer;
    private String errorMessage;
    /**
     * endReached is set by the first empty page and stops further paging. loading stops
     * overlapping requests. refreshing is set by the first load-more and is never cleared in this
     * class, except when a new view is made.
     */
    private Boolean endReached=false,refreshing=false,loading=false;
    private NativeAdsManager adsManager;
    private SearchView searchView;
    private int page = 1;
    /**
     * Compared with AppConfig.playingListKey to tell whether the shared song cache came from this
     * list.
     */
    private String sortType = "lat";


    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            if(adapter!=null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            return false;
        }
    };


    /**
     * Requests the current page; when the network is down nothing is sent and the internet error
     * view is shown instead.
     */
    private void loadSongs() {
        if(songLoader.isNetworkAvailable()){
            SongListTask task = new SongListTask(new LatestSongsCallback() {
                @Override
                public void onStart() {
                    // The spinner and hidden list are used only for the first page; later pages
                    // load while the existing list stays visible.
                    if(songs.size()==0) {
                        songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        songList.setVisibility(View.GONE);
                        loadingBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String status, String code, String msg, ArrayList<Song> fetchedSongs) {
                    if(getContext()!=null){
                        // Status "1" means a response arrived; code -2 shows an info dialog and -1
                        // an unauthorized-access error, and both leave songs and page untouched.
                        if(status.equals("1")){
                                if(code.equals("-1") || code.equals("-2")){
                                    if(code.equals("-2"))
                                        songLoader.showInfoDialog(msg);
                                    else
                                        songLoader.showErrorDialog(getString(R.string.error_unauth_access),msg);
                                }else {
                                    if (fetchedSongs.size() != 0) {
                                        songs.addAll(fetchedSongs);
                                        // On a load-more, if the playing cache is this list, it is
                                        // replaced by the whole extended list and an empty
                                        // Playlist event announces the change, e.g. 20 cached plus
                                        // a new page of 20 gives 40.
                                        if(refreshing && AppConfig.playingListKey.equals(sortType)) {
                                            AppConfig.playingSongs.clear();
                                            AppConfig.playingSongs.addAll(songs);
                                            try {
                                                EventBusHolder.getInstance().post(new Playlist("", "", null));
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        // page advances only on a non-empty result, so page 1
                                        // loaded makes the next load-more request page 2.
                                        page++;
                                        showSongList();
                                    } else {
                                        // An empty page stops all later load-more calls for this
                                        // view.
                                        endReached = true;
                                        errorMessage = getString(R.string.err_no_songs_found);
                                        updateEmptyView();
                                    }
                                }
                        }else{
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Spinner and loading flag are reset for every response outcome, letting
                        // the next scroll trigger a load.
                        loadingBar.setVisibility(View.GONE);
                        loading=false;
                    }
                }
            }, songLoader.getApiRequest("latest",page,"","","","","","","","","","","","","",AppConfig.currentUser.getId(),"",null));
            task.execute();
        }else{
            errorMessage=getString(R.string.err_internet_not_conn);
            updateEmptyView();
            // Cleared so a later scroll or the retry button can try again.
            loading=false;
        }
    }

    private void loadAds(){
        // Ads are requested only when enabled and the list holds at least 10 songs; this runs only
        // when the adapter is first built, so a first page of 8 songs gets no ads even after more
        // pages arrive.
        if(AppConfig.isNativeAd && songs.size()>=10 ){
            if(AppConfig.nativeAdType.equals("admob")) {
                AdLoader.Builder builder = new AdLoader.Builder(getContext(), AppConfig.nativeAdId);
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        try {
                            adapter.addNativeAd(unifiedNativeAd);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                AdListener adListener = new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }
                };

                // Asks AdMob for up to 5 native ads; each one that arrives is added to the
                // adapter, and failures are ignored.
                builder.withAdListener(adListener).build().loadAds(new AdRequest.Builder().build(), 5);
            }else{
                // Any other ad type uses the com.facebook.ads NativeAdsManager for 5 ads, handed
                // to the adapter once they load.
                adsManager=new NativeAdsManager(getContext(), AppConfig.nativeAdId,5);
                adsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        adapter.setNativeAdsManager(adsManager);
                    }

                    @Override
                    public void onAdError(AdError adError) {

                    }
                });
                adsManager.loadAds();
            }
        }
    }


    private void showSongList() {
        // Before any load-more, a new adapter is built over the songs list itself, so later
        // appends only need notifyDataSetChanged.
        if (!refreshing) {
            adapter = new SongAdapter(getContext(), songs, new AdapterClickListener() {
                @Override
                public void onItemClick(int position) {
                    // A tap copies this list into the shared cache when the cache belongs to
                    // another sort type, and flags isNewPlayList. The position therefore indexes
                    // into the cached copy.
                    AppConfig.isOnline = true;
                    if(!AppConfig.playingListKey.equals(sortType)){
                        AppConfig.playingSongs.clear();
                        AppConfig.playingSongs.addAll(songs);
                        AppConfig.playingListKey = sortType;
                        AppConfig.isNewPlayList = true;
                    }
                    // The shared position is set on every tap, whether or not the cache was just
                    // replaced.
                    AppConfig.playPosition=position;
                    songLoader.handleClick(position,"");
                }

                @Override
                public void onClick() {
                }
            },"online");
            songList.setAdapter(adapter);
            updateEmptyView();
            loadAds();
        } else{
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onStart() {
        super.onStart();
        // Registering from onStart delivers any sticky Album event posted while the fragment was
        // stopped.
        EventBusHolder.getInstance().register(this);
    }

    @Override
    public void onStop() {
        EventBusHolder.getInstance().unregister(this);
        super.onStop();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_latest, container, false);
        setHasOptionsMenu(true);
        songLoader = new ActivityHelper(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String value) {
                // The intent carries only the play action; no song or position is put into it.
                Intent intent = new Intent(getContext(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getContext().startService(intent);
            }
        });
        songs = new ArrayList<>();
        // A new view starts the list again from the first page.
        page=1;
        endReached=false;
        refreshing=false;
        loadingBar = (CircularProgressBar) view.findViewById(R.id.pb_latest);
        songList = (RecyclerView) view.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        songList.setLayoutManager(layoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        songList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // loading is set before the post, so further scroll callbacks are ignored until
                // the response clears it.
                if(!endReached && !loading) {
                    loading=true;
                    // The zero delay runs loadSongs after the current scroll callback returns
                    // instead of inside it.
                    new Handler().postDelayed(new Runnable() {
                        public void run () {
                            // Marks this and every later load as an append, which changes how
                            // showSongList and the cache refresh behave.
                            refreshing=true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        // Page 1 is requested as soon as the view is built, unlike the albums page, which waits
        // for visibility.
        loadSongs();
        return view;
    }

    public void updateEmptyView() {
        // With songs present any error is left silent and the list stays shown; the error layouts
        // appear only when the list is empty.
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty_view = null;
            // Each of the three messages set in loadSongs selects its own layout, and the chosen
            // message is also written into it.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                empty_view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                empty_view = layoutInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                empty_view = layoutInflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) empty_view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            empty_view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry re-requests the current page, which was not advanced by the failed
                    // attempt.
                    loadSongs();
                }
            });
            View.OnClickListener downloadClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), DownloadActivity.class);
                    startActivity(intent);
                }
            };
            empty_view.findViewById(R.id.btn_empty_downloads).setOnClickListener(downloadClick);
            empty_view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(empty_view);
        }
    }

    /**
     * A sticky Album event only triggers a row refresh on the main thread; the adapter may still
     * be null before the first page, which the catch absorbs.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album a) {
        try {
            adapter.notifyDataSetChanged();
        }catch (Exception e){
            e.printStackTrace();
        }
        // Removing the sticky event keeps it from being delivered again at the next registration.
        EventBusHolder.getInstance().removeStickyEvent(a);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items left by the host or other pages before the search menu is
        // inflated.
        menu.clear();
        inflater.inflate(R.menu.menu_search,menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search),MenuItem.SHOW_AS_ACTION_IF_ROOM|MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView=(SearchView)menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        super.onCreateOptionsMenu(menu, inflater);
    }
}
