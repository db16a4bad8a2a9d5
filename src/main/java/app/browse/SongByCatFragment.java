/*
 * Loads the song list on a background task, shows it in a linear list through SongAdapter, and
 * falls back to a no-songs panel. onCreateView wires the views and helpers, then starts
 * LoadSongsTask, whose onPostExecute builds the adapter. The adapter's click handler updates the
 * shared AppConfig playlist before handing off to the helper. Between onStart and onStop the
 * fragment is registered on the event bus, refreshing its rows when a sticky Album event arrives.
 * The search menu filters the adapter while its view is expanded.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.model.Album;
import app.async.model.Song;

import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.PlayerService;
import com.downloader.myanmarmusic.R;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.DownloadManager;
import com.downloader.utils.EventBusHolder;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists downloaded songs whose file exists in the app's musics folder. A tap loads them into the
 * shared playlist and starts the player service.
 */
public class SongByCatFragment extends Fragment
{
    /**
     * Filled by loadDownloadedFiles on the background thread, and read by the adapter only after
     * onPostExecute has built it on the main thread.
     */
    private ArrayList<Song>      songs;
    private SongAdapter         adapter;
    private ActivityHelper       musicManager;
    private DownloadManager      downloadManager;
    private RecyclerView         songList;
    private CircularProgressBar  progressBar;
    private FrameLayout          emptyView;
    /**
     * Replaced with the no-songs string in onCreateView before the load starts.
     */
    private String               emptyMessage  = "";
    /**
     * Compared with AppConfig.playingListKey to decide whether the shared playlist must be replaced.
     */
    private String               listType      = "download";
    private SearchView           searchView;
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener()
    {
        @Override
        public boolean onQueryTextChange( String newText )
        {
            if( adapter != null ) {
                if( !searchView.isIconified() ) {
                    adapter.getFilter().filter( newText );
                    adapter.notifyDataSetChanged();
                }
            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit( String query )
        {
            return false;
        }
    };
    /**
     * Clears the list and shows the spinner, scans files off the main thread, then builds the
     * adapter. The returned string is always null and unused.
     */
    private class LoadSongsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            songs.clear();
            emptyView.setVisibility( View.GONE );
            songList.setVisibility( View.GONE );
            progressBar.setVisibility( View.VISIBLE );

            super.onPreExecute();
        }

        @Override
        protected String doInBackground( String... params ) {
            loadDownloadedFiles();
            return null;
        }

        @Override
        protected void onPostExecute( String result ) {
            // Skips the UI work once the fragment is detached, since setupAdapter and
            // showEmptyState need the activity and context.
            if( getActivity() == null ) return;

            setupAdapter();
            progressBar.setVisibility( View.GONE );
        }
    }

    public SongByCatFragment()
    {
    }

    // collects the stored downloads whose file is present in the musics folder
    private void loadDownloadedFiles() {
        try {
            ArrayList<Song> downloadedSongs = downloadManager.getDownloads();


            // For an app_name of "Foo" this is <external storage>/Foo/musics.
            String tempPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator+getString( R.string.app_name)+File.separator+"musics";
            File mediaFolder = new File( tempPath );

            // listFiles returns null when the folder is missing or unreadable. The list then stays
            // empty and the empty state is shown.
            File[] files = mediaFolder.listFiles();

            if( files == null ) return;

            // Each file is matched against download names by substring. The first download not
            // already listed takes this file's path, and the break limits each file to one song.
            // Example: a file song_one.mp3 matches a download named song_one.
            for( File mediaFile : files ) {
                String mediaFileName = new File( mediaFile.getAbsolutePath() ).getName();

                for( int i = 0; i < downloadedSongs.size(); i++ ) {
                    String name = downloadedSongs.get(i).getName();

                    if( mediaFileName.contains( name ) && !this.songs.contains( downloadedSongs.get( i ) ) ) {
                        Song song = downloadedSongs.get( i );
                        // The Song object from getDownloads is changed in place so that it carries
                        // the path used for playback.
                        song.setFilePath( mediaFile.getAbsolutePath() );
                        this.songs.add( song );
                        break;
                    }
                }
            }
        }
        catch( Exception e ) {
            // Any failure during the scan is printed, and the songs gathered up to that point are
            // kept.
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh adapter over songs in downloads mode. It runs once per load, from
     * onPostExecute.
     */
    private void setupAdapter() {

        adapter = new SongAdapter( getActivity(), songs, new AdapterClickListener() {
            @Override
            public void onItemClick(int position) {
                // Marks playback as offline before the playlist is checked.
                AppConfig.isOnline = false;

                // The shared playlist is replaced when it holds another list type or other songs. Otherwise
                // only the play position changes.
                if( !AppConfig.playingListKey.equals( listType ) || !AppConfig.playingSongs.equals( songs ) ) {
                    AppConfig.playingSongs.clear();
                    AppConfig.playingSongs.addAll( songs );
                    AppConfig.playingListKey = listType;
                    AppConfig.isNewPlayList = true;
                }

                // Example: tapping the third row sets playPosition to 2, whether or not the
                // playlist was replaced.
                AppConfig.playPosition = position;

                // Hands the position to the helper built in onCreateView, whose listener starts
                // PlayerService with the play action.
                musicManager.handleClick( position, "" );
            }

            @Override
            public void onClick()
            {
            }

        }, "downloads" );
        songList.setAdapter( adapter );
        showEmptyState();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Because the subscription is sticky, an Album event posted while the fragment was stopped
        // is delivered on the next register.
        EventBusHolder.getInstance().register( this );
    }

    @Override
    public void onStop() {
        EventBusHolder.getInstance().unregister( this );
        super.onStop();
    }

    /**
     * Shows the list when it has songs. Otherwise it rebuilds the no-data panel with retry and
     * downloads hidden, leaving only the button that opens the offline music library.
     */
    public void showEmptyState() {
        if( songs.size() > 0 ) {
            songList.setVisibility( View.VISIBLE );
            emptyView.setVisibility( View.GONE );
        }
        else {
            songList.setVisibility( View.GONE );
            emptyView.setVisibility( View.VISIBLE );

            // Clearing the old children first keeps repeated calls from stacking panels on top of
            // each other.
            emptyView.removeAllViews();

            LayoutInflater inflater = ( LayoutInflater ) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View view = inflater.inflate( R.layout.layout_err_nodata, null );


            TextView tvMsg = ( TextView ) view.findViewById( R.id.tv_empty_msg );
            tvMsg.setText( emptyMessage );

            view.findViewById( R.id.btn_empty_try ).setVisibility( View.GONE );
            view.findViewById( R.id.btn_empty_downloads ).setVisibility( View.GONE );
            view.findViewById( R.id.btn_empty_music_lib ).setOnClickListener( new View.OnClickListener() {
                @Override
                public void onClick( View view ) {
                    Intent intent = new Intent( getActivity(), OfflineMusicActivity.class );
                    startActivity( intent );
                }
            } );

            emptyView.addView( view );
        }
    }

    @Subscribe( sticky = true, threadMode = ThreadMode.MAIN )
    public void onEquilizerChange( Album album ) {
        if( adapter != null )
            adapter.notifyDataSetChanged();

        EventBusHolder.getInstance().removeStickyEvent( album );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        // Replaces any existing menu items with the search menu. searchView is assigned only here,
        // and queryListener reads it once text changes.
        menu.clear();
        inflater.inflate( R.menu.menu_search, menu );

        MenuItem menuItem = menu.findItem( R.id.menu_search );
        MenuItemCompat.setShowAsAction( menuItem, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW );

        searchView = ( SearchView ) menu.findItem( R.id.menu_search ).getActionView();
        searchView.setOnQueryTextListener( queryListener );
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.activity_song_by_cat, container, false );

        downloadManager = new DownloadManager( getActivity() );
        musicManager = new ActivityHelper( getActivity(), new ItemClickListener() {

            @Override
            public void onItemClick(int position, String action) {
                Intent intent = new Intent( getActivity(), PlayerService.class );
                intent.setAction( "action.ACTION_PLAY" );
                getActivity().startService( intent );
            }
        } );

        // Set before the load task starts, so an empty result shows this message.
        emptyMessage = getString( R.string.err_no_songs_found );

        songs = new ArrayList<>();

        progressBar = ( CircularProgressBar ) view.findViewById( R.id.pb_song_by_cat );
        emptyView = ( FrameLayout ) view.findViewById( R.id.fl_empty );
        songList = ( RecyclerView ) view.findViewById( R.id.rv_song_by_cat );

        LinearLayoutManager layoutManager = new LinearLayoutManager( getActivity() );

        songList.setLayoutManager( layoutManager );
        songList.setItemAnimator( new DefaultItemAnimator() );
        songList.setHasFixedSize( true );

        // Runs once per view creation, so the list is rebuilt from disk each time the view is
        // recreated.
        LoadSongsTask task = new LoadSongsTask();
        task.execute();

        setHasOptionsMenu( true );
        return view;
    }
}
