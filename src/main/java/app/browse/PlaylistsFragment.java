/*
 * Shows the user's saved playlists from DownloadManager in a two-column grid, with search
 * filtering and a dialog for adding a playlist. onCreateView fills a list that the adapter shares.
 * Every later refresh clears and refills that same list, then notifies the adapter; this happens
 * when the page turns visible, on each onResume after the first, and after a playlist is created.
 * updateEmptyState switches between the grid and a no-playlist panel; it runs at creation, after
 * an add, and whenever the adapter calls its onClick callback. Tapping a playlist opens
 * SongByOFFPlaylistActivity with that playlist item.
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
import com.downloader.myanmarmusic.R;
import com.downloader.myanmarmusic.SongByOFFPlaylistActivity;
import com.downloader.utils.ActivityHelper;
import com.downloader.utils.DownloadManager;

import java.util.ArrayList;

public class PlaylistsFragment extends Fragment {

    /**
     * itemHandler is built in onCreateView with a listener that opens the tapped playlist.
     */
    private ActivityHelper itemHandler;
    /**
     * The first onResume call only sets this flag, because onCreateView has just loaded the list. Every
     * later call reloads it.
     */
    private Boolean resumed = false;
    private PlaylistAdapter adapter;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    /**
     * The adapter holds this same list instance, so it is always cleared and refilled in place,
     * never replaced, before adapter.notifyDataSetChanged() is called.
     */
    private ArrayList<Playlist> playlists;
    private Button addButton;
    /**
     * The source of playlists: every read and the create call here pass false as their second
     * argument.
     */
    private DownloadManager playlistRepository;
    private SearchView searchView;

    public static PlaylistsFragment newInstance(int sectionNumber) {
        return new PlaylistsFragment();
    }

    /**
     * Builds a titleless dialog with a name field, an add button and a close icon, then shows it
     * with the keyboard raised.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText input = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.iv_addplay_close);
        ((Button) dialog.findViewById(R.id.button_addplay_add)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Input that is blank after trimming, such as three spaces, is ignored and the
                // dialog stays open. Otherwise the untrimmed text is passed on as the name.
                if (!input.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The list that createPlaylist returns becomes the shared list's contents,
                    // refilled in place so the adapter sees it.
                    playlists.addAll(playlistRepository.createPlaylist(input.getText().toString(), false));
                    Toast.makeText(PlaylistsFragment.this.getActivity(), PlaylistsFragment.this.getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    // Adding the first playlist switches the view from the empty panel to the
                    // grid.
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focus and the keyboard request are posted to run on a later turn of the main thread's
        // message loop, after show() has returned.
        new Handler().post(new Runnable() {
            public void run() {
                input.requestFocus();
                imm.showSoftInput(input, 0);
            }
        });
    }

    /**
     * Decides from the full playlists list: any entry shows the grid, none shows a freshly built
     * empty panel.
     */
    private void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            return;
        }
        emptyContainer.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.GONE);
        // Old panel views are removed first so that repeated calls leave a single panel instead of
        // stacking them.
        emptyContainer.removeAllViews();
        View v = ((LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
        ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
        // Of the panel's three buttons, only the downloads button stays visible, and it opens
        // DownloadActivity.
        v.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
        v.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlaylistsFragment.this.startActivity(new Intent(PlaylistsFragment.this.getActivity(), DownloadActivity.class));
            }
        });
        v.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
        emptyContainer.addView(v);
    }

    /**
     * Reloads only once onCreateView has created the adapter, so a visibility hint that arrives
     * before the view exists is ignored.
     */
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser && adapter != null) {
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            adapter.notifyDataSetChanged();
        }
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * Reloads on each onResume after the first, so changes made elsewhere, for example in the
     * opened playlist screen, show up when the user returns.
     */
    public void onResume() {
        if (resumed && adapter != null) {
            playlists.clear();
            playlists.addAll(playlistRepository.getPlaylists(false));
            adapter.notifyDataSetChanged();
        } else {
            resumed = true;
        }
        super.onResume();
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
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        // A new repository and a new list are made for each created view, so the adapter built
        // below always shares the list made here.
        playlistRepository = new DownloadManager(this.getActivity());
        itemHandler = new ActivityHelper(this.getActivity(), new ItemClickListener() {

            public void onItemClick(int position, String type) {
                Intent intent = new Intent(PlaylistsFragment.this.getActivity(), SongByOFFPlaylistActivity.class);
                intent.putExtra("item", adapter.getItem(position));
                PlaylistsFragment.this.startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        playlists.addAll(playlistRepository.getPlaylists(false));
        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        // Two columns per row.
        GridLayoutManager layoutManager = new GridLayoutManager(PlaylistsFragment.this.getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                PlaylistsFragment.this.showAddPlaylistDialog();
            }
        });
        adapter = new PlaylistAdapter(getActivity(), playlists, new AdapterClickListener() {
            public void onItemClick(int position) {
                itemHandler.handleClick(position, "");
            }

            // The adapter calls this callback to have the grid or empty panel re-decided from the
            // shared list's current size.
            public void onClick() {
                updateEmptyState();
            }
        }, false);
        recyclerView.setAdapter(adapter);
        // Sets the first grid or panel choice from the playlists just loaded.
        updateEmptyState();
        setHasOptionsMenu(true);
        return rootView;
    }
}
