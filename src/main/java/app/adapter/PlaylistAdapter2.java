/*
 * Server playlist cards in the full-size layout, showing thumbnail and name, over the caller's
 * list. The list starts with a loading footer that hideLoader removes. isLoaderItem reports the
 * footer and any null entry alike.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Filter;

import app.async.model.Playlist2;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A grid of the server's playlists ended by a loading row while more pages may come; taps are read
 * by the list's touch listener.
 */
public class PlaylistAdapter2 extends BaseListAdapter<Playlist2, RowHolder> {

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        // True puts the loading footer after the rows from the start.
        super(playlists, true);
    }

    public Playlist2 getItem(int position) {
        return itemAt(position);
    }

    /** Filters the shown playlists by name. */
    public Filter getFilter() {
        return nameFilter();
    }

    /** Whether the row is the loading footer, which takes the grid's whole width. */
    public boolean isLoaderItem(int position) {
        return isLoadingRow(position);
    }

    /** Hides the loading footer: no more pages will come. */
    public void hideLoader() {
        removeFooter();
    }

    @Override
    String nameOf(Playlist2 playlist) {
        return playlist.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card);
    }

    @Override
    void bindRow(RowHolder holder, Playlist2 playlist) {
        holder.show(playlist.getImageThumb(), playlist.getName(), null);
    }
}
