/*
 * Lists the device's audio albums from MediaStore in a two-column grid and opens an album's songs
 * when one is tapped. Loading is deferred until the pager reports this page visible:
 * setUserVisibleHint starts LoadAlbumsTask, whose background step fills the shared
 * AppConfig.albums list, and whose main-thread steps then call showAlbumAdapter and
 * updateEmptyView. The album list is static and shared, so the device is queried only while it is
 * empty; later views reuse what an earlier load gathered. A tap flows from
 * RecyclerItemClickListener through ActivityHelper.handleClick to the ItemClickListener built in
 * onCreateView.
 */
package app.browse;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.AlbumAdapter;
import app.async.listener.ItemClickListener;
import app.async.model.Album;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByOfflineActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class AlbumsFragment2 extends Fragment {
    private RecyclerView albumList;
    private AlbumAdapter adapter;
    private ActivityHelper songLoader;
    private CircularProgressBar loadingBar;
    private FrameLayout emptyContainer;
    private String emptyMessage="";
    private Boolean loaded = false;
    private SearchView searchView;


    /**
     * Runs on the AsyncTask's background thread and appends straight to AppConfig.albums, so it
     * relies on albumList already being set by onCreateView.
     */
    private void loadAlbumsFromDevice() {
        Uri albumUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS
        };
        // No selection, arguments or sort order, so every album the provider exposes is returned
        // in its default order.
        Cursor cursor = albumList.getContext().getContentResolver().query(albumUri, projection, null, null, null);
        // An empty cursor makes moveToFirst return false, so nothing is added and the empty view
        // is shown later.
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String album_id = String.valueOf(cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
                String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
                String album_art = cursor.isNull(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)) ? "" : "file://"+cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
                String artist=cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
                AppConfig.albums.add(new Album(album_id,album_name,album_art,album_art,artist));
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
    }


    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Filtering happens only on submit and only while the search view is expanded;
            // returning true marks the submit as handled.
            if(adapter!=null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
        @Override
        public boolean onQueryTextChange(String newText) {
            // Returning false leaves typing to the SearchView's default handling, so the list is
            // not filtered while typing.
            return false;
        }
    };


    public static AlbumsFragment2 newInstance(int position) {
        return new AlbumsFragment2();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        // Opens the tapped album's song list; it reads the album from the adapter by position, so
        // the adapter must exist before any tap arrives.
        songLoader = new ActivityHelper(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getContext(), SongByOfflineActivity.class);
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                // The type extra carries the localized albums label.
                intent.putExtra("type",getString(R.string.albums));
                startActivity(intent);
            }
        });
        // A new view (the pager made it again) gets its adapter when the page shows again.
        adapter=null;
        // Clearing loaded lets the next visibility change start a new load for this fresh view.
        loaded=false;
        emptyMessage=getString(R.string.err_no_albums_found);
        loadingBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        albumList = (RecyclerView) view.findViewById(R.id.rv_albums);
        // Two albums per row.
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                songLoader.handleClick(position, "");
            }
        }));
        // Needed so onCreateOptionsMenu is called and the search item appears.
        setHasOptionsMenu(true);
        return view;
    }

    class LoadAlbumsTask extends AsyncTask<String,String,String> {
        @Override
        protected String doInBackground(String... strings) {
            // Another instance may already have filled the shared list; the device is queried only
            // when it holds no albums.
            if (AppConfig.albums.size() == 0) {
                loadAlbumsFromDevice();
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            // A null context means the fragment has been detached, so the views are left alone.
            if(getContext()!=null){
                showAlbumAdapter();
                loadingBar.setVisibility(View.GONE);
            }
        }
        @Override
        protected void onPreExecute(){
            // Runs on the main thread before the background query: both content views are hidden
            // while the spinner shows.
            emptyContainer.setVisibility(View.GONE);
            albumList.setVisibility(View.GONE);
            loadingBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser){
        // The hint can arrive before onCreateView, when albumList is still null; loaded keeps an
        // already shown list from being loaded again.
        if(isVisibleToUser && albumList!=null && !loaded){
            new LoadAlbumsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    private void showAlbumAdapter() {
        // The adapter is created once per view over the shared list. Setting loaded stops later visibility
        // changes from starting another task.
        if(adapter==null){
            adapter = new AlbumAdapter(getContext(), AppConfig.albums, false);
            albumList.setAdapter(adapter);
            loaded=true;
        }
        updateEmptyView();
    }

    /**
     * Shows the grid when any album exists; otherwise rebuilds the empty view, clearing the
     * container first so repeated calls do not stack copies, with only the downloads button
     * active.
     */
    public void updateEmptyView() {
        if (AppConfig.albums.size() > 0) {
            albumList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty_view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) empty_view.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            empty_view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            empty_view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            empty_view.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
            emptyContainer.addView(empty_view);
        }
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
    }
}
