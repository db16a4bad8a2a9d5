/*
 * Shows the device's music artists in a three-column grid that a search field can filter, and
 * opens an artist's songs on tap. Loading is lazy: when the page becomes visible,
 * setUserVisibleHint starts LoadArtistsTask. The task fills the static AppConfig.artistList from
 * MediaStore on a background thread, but only while that list is empty, then builds the adapter on
 * the main thread. Finally it replaces the progress bar with either the grid or an empty-state
 * panel. onCreateView must run before any of this, because it binds the views and resets adapter
 * and adapterReady that the task and the visibility check read.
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

import app.adapter.ArtistAdapter;
import app.async.listener.ItemClickListener;
import app.async.model.Artist;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByOfflineActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.AppConfig;
import com.downloader.utils.RecyclerItemClickListener;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistsFragment extends Fragment {
    private ArtistAdapter adapter;
    private ActivityHelper itemHandler;
    private CircularProgressBar progressBar;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private String emptyMessage = "";
    private SearchView searchView;
    /**
     * Becomes true once setupAdapter has attached an adapter to the current view; onCreateView
     * sets it back to false.
     */
    private Boolean adapterReady = false;

    public static ArtistsFragment newInstance(int sectionNumber) {
        return new ArtistsFragment();
    }


    /**
     * Loading starts only when the page turns visible after onCreateView has bound recyclerView
     * and before an adapter exists. A call made before the view exists does nothing, so loading
     * waits for the next visible hint. Once loaded, swiping away and back sees adapterReady true
     * and does not query again.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && recyclerView != null && !adapterReady) {
            new LoadArtistsTask().execute();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }


    /**
     * Builds the adapter only once per view, over the shared list itself, so later calls just refresh the
     * empty state.
     */
    private void setupAdapter() {
        if (adapter == null) {
            adapter = new ArtistAdapter(this.getActivity(), AppConfig.artistList);
            recyclerView.setAdapter(adapter);
            adapterReady = true;
        }
        // Runs on every call, even when the adapter already exists, so the grid or panel always
        // matches the current list size.
        updateEmptyState();
    }

    /**
     * Decides between grid and panel from the full shared list, not from any filtered view the
     * adapter holds.
     */
    public void updateEmptyState() {
        if (AppConfig.artistList.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old panel views are removed first so that repeated calls leave a single panel
            // instead of stacking them.
            emptyContainer.removeAllViews();
            View v = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // Of the panel's three buttons, only the downloads button stays visible, and it opens
            // DownloadActivity.
            v.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            v.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ArtistsFragment.this.startActivity(new Intent(ArtistsFragment.this.getActivity(), DownloadActivity.class));
                }
            });
            v.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
            emptyContainer.addView(v);
        }
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {

        @Override
        public boolean onQueryTextChange(String newText) {
            // Filtering waits until the adapter exists and is skipped while searchView.isIconified() is
            // true. Returning true marks every text change as handled.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }
    };

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is cleared first so only this fragment's search item is present, then
        // searchView is kept for the listener's isIconified check.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * Runs inside doInBackground, off the main thread. It appends one Artist per MediaStore row,
     * built from the row's id (as a string) and artist name, with the literal text "null" for the
     * other two fields.
     */
    private void loadArtists() {
        Cursor cursor;

        try {
            final Uri artExtUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] project = {
                    MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST,
            };

            cursor = this.getActivity().getContentResolver()
                    .query(artExtUri,
                            project,
                            null,
                            null,
                            null);

            // A null cursor or one with no rows skips the loop, leaving the list empty so the
            // empty panel is shown later.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String artist_id = String.valueOf
                            (cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID)));

                    String artist_name = cursor.getString
                            (cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
                    AppConfig.artistList.add(new Artist(artist_id, artist_name, "null", "null"));
                }

                while (cursor.moveToNext()) ;
            }
            cursor.close();


        } catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * The steps run in order: onPreExecute hides the grid and panel and shows the spinner,
     * doInBackground loads, and onPostExecute attaches the adapter and hides the spinner.
     */
    class LoadArtistsTask extends AsyncTask<String, String, String> {
        protected String doInBackground(String... strings) {
            // A non-empty list from an earlier load is reused as is, since the list is static and
            // outlives this fragment's views.
            if (AppConfig.artistList.size() == 0)
                loadArtists();
            return null;
        }

        protected void onPostExecute(String string) {
            // View updates are skipped when this.getActivity() returns null, and the progress bar then stays
            // visible.
            if (ArtistsFragment.this.getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }

        protected void onPreExecute() {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        // A tap reads the artist at the tapped position from the adapter and passes its id, its
        // name and the artist type string to SongByOfflineActivity.
        itemHandler = new ActivityHelper(this.getActivity(), new ItemClickListener() {
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(ArtistsFragment.this.getActivity(), SongByOfflineActivity.class);
                intent.putExtra("type", ArtistsFragment.this.getString(R.string.artist));
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                ArtistsFragment.this.startActivity(intent);
            }
        });
        // A new view (the pager made it again) gets its adapter when the page shows again.
        adapter = null;
        adapterReady = false;
        emptyMessage = getString(R.string.err_no_artist_found);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_cat);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_cat);
        // Three columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(ArtistsFragment.this.getActivity(), 3);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Taps go to itemHandler with the position; itemHandler was built above with the listener
        // that opens the artist's songs.
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this.getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            public void onItemClick(View view, int position) {
                itemHandler.handleClick(position, "");
            }
        }));
        // Without this, the fragment's onCreateOptionsMenu would not be called and no search item
        // would appear.
        setHasOptionsMenu(true);
        return rootView;
    }
}
