/*
 * Artist cards in the full-size layout over the caller's list, with a name filter and item lookup
 * from the base class. bindRow passes no second line, so the subtitle is always hidden on these
 * cards.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Filter;

import app.async.model.Artist;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A grid of artist cards, from the server or the device; taps are read by the list's touch
 * listener. It has no header or footer row.
 */
public class ArtistAdapter extends BaseListAdapter<Artist, RowHolder> {

    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        // With false for the footer the count equals the shown rows, though a null entry still
        // shows as a loading row.
        super(artists, false);
    }

    public Artist getItem(int position) {
        return itemAt(position);
    }

    /** Filters the shown artists by name. */
    public Filter getFilter() {
        return nameFilter();
    }

    /** Whether the row takes the grid's whole width: no row does, every artist is one cell. */
    public boolean isHeader(int position) {
        return false;
    }

    @Override
    String nameOf(Artist artist) {
        return artist.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card);
    }

    @Override
    void bindRow(RowHolder holder, Artist artist) {
        holder.show(artist.getImageThumb(), artist.getName(), null);
    }
}
