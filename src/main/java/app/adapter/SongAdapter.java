/*
 * Song rows over the caller's list, each with a tap that reports the song's list position and an
 * options menu. The menu and its actions depend on the type: only "online" adds Download. Add to
 * playlist reads the device store's playlists for that kind, asks for one in a dialog and stores
 * the song there. Filtering comes from the base class, and taps map filtered rows back with
 * listPosition so the caller's index stays right.
 */
package app.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.async.listener.AdapterClickListener;
import app.async.model.Playlist;
import app.async.model.Song;

import com.downloader.myanmarmusic.R;
import com.downloader.utils.DownloadManager;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.ArrayList;

/**
 * A list of songs. The type tells the kind: "online" (server songs) rows offer Download and Add
 * to playlist (the user's playlists of server songs); the others (downloads, device songs) offer
 * Add to playlist (the device playlists). A tap reports the song's position in the caller's list.
 */
public class SongAdapter extends BaseListAdapter<Song, RowHolder> {
    /**
     * Menu item ids; the click handler treats anything other than MENU_DOWNLOAD as adding to a
     * playlist.
     */
    private static final int MENU_DOWNLOAD = 1, MENU_ADD = 2;

    private final Context context;
    private final AdapterClickListener listener;
    private final String type;
    /** Native ads handed over by the screens; the rows show none. */
    private final ArrayList<UnifiedNativeAd> nativeAds = new ArrayList<>();
    private NativeAdsManager nativeAdsManager;

    public SongAdapter(Context context, ArrayList<Song> songs, AdapterClickListener listener, String type) {
        super(songs, false);
        this.context = context;
        this.listener = listener;
        this.type = type;
    }

    /** Filters the shown songs by title. */
    public Filter getFilter() {
        return nameFilter();
    }

    public void addNativeAd(UnifiedNativeAd ad) {
        nativeAds.add(ad);
    }

    public void setNativeAdsManager(NativeAdsManager manager) {
        nativeAdsManager = manager;
    }

    @Override
    String nameOf(Song song) {
        return song.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_song);
    }

    @Override
    void bindRow(final RowHolder holder, final Song song) {
        // showSong also sets the playing mark, so a row's mark changes only when that row is bound
        // again.
        holder.showSong(song);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    // Maps the shown row to the caller's list: row 0 of a filter that left only
                    // the third song gives 2.
                    listener.onItemClick(listPosition(position));
                }
            }
        });
        holder.more.setVisibility(View.VISIBLE);
        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the song captured at bind time; each rebind replaces these listeners with
                // the new row's song.
                showOptions(v, song);
            }
        });
    }

    private void showOptions(View anchor, final Song song) {
        // Any type other than the exact string "online", including null, is treated as device
        // songs.
        final boolean online = "online".equals(type);
        PopupMenu popup = new PopupMenu(context, anchor);
        if (online) {
            popup.getMenu().add(Menu.NONE, MENU_DOWNLOAD, 1, R.string.adapter_download);
        }
        popup.getMenu().add(Menu.NONE, MENU_ADD, 2, R.string.adapter_add_to_playlist);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == MENU_DOWNLOAD) {
                    // Download is only added to the menu for online songs, so this branch runs
                    // only for them.
                    new DownloadManager(context).downloadSong(song);
                } else {
                    addToPlaylist(song, online);
                }
                return true;
            }
        });
        popup.show();
    }

    /** Lists the playlists of the song's kind and adds the song to the one chosen. */
    private void addToPlaylist(final Song song, boolean online) {
        final DownloadManager store = new DownloadManager(context);
        final ArrayList<Playlist> playlists = store.getPlaylists(online);
        // With no playlists of this kind, a toast is shown and no dialog opens.
        if (playlists.isEmpty()) {
            Toast.makeText(context, context.getString(R.string.err_no_playlist_found), Toast.LENGTH_SHORT).show();
            return;
        }
        // Names are built in list order, so the dialog's index picks the same playlist.
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(context)
                .setTitle(R.string.adapter_add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Playlist playlist = playlists.get(which);
                        // Uses the store and playlist list read when the dialog opened.
                        store.addSongToPlaylist(playlist.getId(), song);
                        Toast.makeText(context, context.getString(R.string.adapter_song_added, playlist.getName()),
                                Toast.LENGTH_SHORT).show();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
