/*
 * Playlist cards over the caller's list. Each shows the name and a song count with the placeholder
 * picture, plus an options button whose only entry deletes. Deleting runs in three steps: the
 * store drops the playlist, removeItem drops it from the list and any filter, and the listener is
 * told. The online flag picks which of the store's playlists the deletion acts on.
 */
package app.adapter;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.async.listener.AdapterClickListener;
import app.async.model.Playlist;

import com.downloader.myanmarmusic.R;
import com.downloader.utils.DownloadManager;

import java.util.ArrayList;

/**
 * A grid of the playlists kept on the device (online: the user's playlists of server songs;
 * offline: playlists of the device's music), each with its song count and a Delete option. A tap
 * reports the row's position; a deletion is reported with onClick().
 */
public class PlaylistAdapter extends BaseListAdapter<Playlist, RowHolder> {
    private final Context context;
    private final AdapterClickListener listener;
    private final boolean online;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, AdapterClickListener listener, boolean online) {
        super(playlists, false);
        this.context = context;
        this.listener = listener;
        this.online = online;
    }

    public Playlist getItem(int position) {
        return itemAt(position);
    }

    /** Filters the shown playlists by name. */
    public Filter getFilter() {
        return nameFilter();
    }

    @Override
    String nameOf(Playlist playlist) {
        return playlist.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card);
    }

    @Override
    void bindRow(final RowHolder holder, final Playlist playlist) {
        // A playlist with no song list counts as 0 songs.
        int count = playlist.getSongs() == null ? 0 : playlist.getSongs().size();
        holder.show(null, playlist.getName(), context.getString(R.string.adapter_song_count, count));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The holder's current position is read at tap time, since rows may move after
                // binding; it is the shown row, not mapped through listPosition.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
        // The options button is made visible here; the other card adapters never touch it.
        holder.more.setVisibility(View.VISIBLE);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popup = new PopupMenu(context, v);
                // Item id 1 is the only entry, so the click handler does not check the id.
                popup.getMenu().add(Menu.NONE, 1, 1, R.string.adapter_delete);
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The playlist captured at bind time is deleted, not whatever row sits at
                        // the tapped position now.
                        new DownloadManager(context).deletePlaylist(playlist.getId(), online);
                        removeItem(playlist);
                        listener.onClick();
                        return true;
                    }
                });
                popup.show();
            }
        });
    }
}
