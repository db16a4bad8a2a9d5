/*
 * Shows the user's saved playlists from DownloadManager in a two-column grid, lets the user add
 * one through a dialog, and opens a playlist's songs when tapped. The playlists list is created
 * once per view and held by the adapter, so every change replaces its contents in place and then
 * notifies the adapter. updatePlaylistView switches between the grid and an empty-state view and
 * is called after the initial load, after an add, and whenever the adapter reports a change
 * through its onClick callback. Search submits filter the adapter while the search view is
 * expanded.
 */
package app.browse;

import android.app.Dialog;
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
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.PlaylistAdapter;
import app.async.listener.AdapterClickListener;
import app.async.listener.ItemClickListener;
import app.async.model.Playlist;

import com.downloader.myanmarmusic.DownloadActivity;
import com.downloader.myanmarmusic.OfflineMusicActivity;
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByMyPlaylistActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.DownloadManager;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {
    private RecyclerView playlistList;
    private PlaylistAdapter adapter;
    private DownloadManager playlistRepo;
    private ArrayList<Playlist> playlists;
    private ActivityHelper songLoader;
    private FrameLayout emptyContainer;
    private SearchView searchView;
    private Button addButton;

    /**
     * Filtering happens only on submit and only while the search view is expanded; typing alone
     * does nothing here.
     */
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
     * Builds a titleless add-playlist dialog; the add button saves the name and refreshes the
     * grid, the close icon just dismisses.
     */
    private void showAddPlaylistDialog(){
        final InputMethodManager inputManager = ((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE));
        final Dialog dialog = new Dialog(getContext());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText playlistName = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView close_btn = (ImageView) dialog.findViewById(R.id.iv_addplay_close);
        Button add_btn = (Button) dialog.findViewById(R.id.button_addplay_add);
        add_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only names are ignored and the dialog stays open; the stored
                // name is not trimmed, so " Rock " is saved with its spaces.
                if(!playlistName.getText().toString().trim().isEmpty()){
                    // The list is refilled rather than reassigned because the adapter holds this
                    // same list object.
                    playlists.clear();
                    playlists.addAll(playlistRepo.createPlaylist(playlistName.getText().toString(),true));
                    Toast.makeText(getContext(),getString(R.string.playlist_added),Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updatePlaylistView();
                    dialog.dismiss();
                }
            }
        });
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        // A transparent window background lets the dialog layout's own shape show.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // The full-width layout is applied after show(), when the dialog window has been set up.
        dialog.getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        // Posting defers focus and the soft keyboard until the dialog has been shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                playlistName.requestFocus();
                inputManager.showSoftInput(playlistName, 0);
            }
        });
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        playlistRepo=new DownloadManager(getContext());
        songLoader = new ActivityHelper(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getContext(),SongByMyPlaylistActivity.class);
                // The whole Playlist object is passed as the "item" extra rather than an id.
                intent.putExtra("item",adapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists=new ArrayList<>();
        // Playlists are read once when the view is built; later changes come from the dialog or
        // the adapter.
        playlists.addAll(playlistRepo.getPlaylists(true));
        addButton=(Button)view.findViewById(R.id.button_add_myplaylist);
        emptyContainer =(FrameLayout)view.findViewById(R.id.fl_empty);
        playlistList = (RecyclerView) view.findViewById(R.id.rv_myplaylist);
        GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 2);
        playlistList.setLayoutManager(layoutManager);
        playlistList.setItemAnimator(new DefaultItemAnimator());
        playlistList.setHasFixedSize(true);
        playlistList.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });
        // onItemClick goes through ActivityHelper.handleClick, while onClick lets the adapter ask
        // for the empty state to be rechecked after it changes the list.
        adapter=new PlaylistAdapter(getContext(), playlists, new AdapterClickListener() {
            @Override
            public void onItemClick(int position) {
                songLoader.handleClick(position,"");
            }

            @Override
            public void onClick() {
                updatePlaylistView();
            }
        },true);
        playlistList.setAdapter(adapter);
        updatePlaylistView();
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Shows the grid when any playlist exists; otherwise rebuilds the empty view, clearing the
     * container first so repeated calls do not stack copies.
     */
    private void updatePlaylistView() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            playlistList.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            playlistList.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View empty_view = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) empty_view.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            // Retry is hidden because the list is local, while the downloads and music-library
            // buttons stay active.
            empty_view.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            View.OnClickListener downloadClick=new View.OnClickListener() {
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
