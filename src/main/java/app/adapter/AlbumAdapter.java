/*
 * Wraps BaseListAdapter for albums in the full-size card layout. It exposes the base class's item
 * lookup, name filter and footer control under this screen's names. The caller keeps the list and
 * grows it, and the base class works out counts, loading rows and filtering from it. bindRow fills
 * each card with the thumbnail, name and artist.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Filter;

import app.async.model.Album;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A grid of album cards, from the server or the device. With the footer, a loading row ends the
 * grid while more pages may come; taps are read by the list's touch listener.
 */
public class AlbumAdapter extends BaseListAdapter<Album, RowHolder> {

    public AlbumAdapter(Context context, ArrayList<Album> albums, Boolean withFooter) {
        super(albums, withFooter);
    }

    /**
     * Looks up a shown row, so while a filter is set the position counts filtered rows, not the
     * caller's list.
     */
    public Album getItem(int position) {
        return itemAt(position);
    }

    /** Filters the shown albums by name. */
    public Filter getFilter() {
        return nameFilter();
    }

    /** Whether the row is the loading footer, which takes the grid's whole width. */
    public boolean isFullWidth(int position) {
        return isLoadingRow(position);
    }

    /** Hides the loading footer: no more pages will come. */
    public void hideLoading() {
        removeFooter();
    }

    @Override
    String nameOf(Album album) {
        return album.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card);
    }

    @Override
    void bindRow(RowHolder holder, Album album) {
        holder.show(album.getImageThumb(), album.getName(), album.getArtist());
    }
}
