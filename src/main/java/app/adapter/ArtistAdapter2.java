/*
 * Artist cards in the small layout over the caller's list, with no footer and no exposed filter,
 * so every position maps straight to the list.
 */
package app.adapter;

import android.view.ViewGroup;

import app.async.model.Artist;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A horizontal row of artist cards (home and search); taps are read by the list's touch listener.
 */
public class ArtistAdapter2 extends BaseListAdapter<Artist, RowHolder> {

    public ArtistAdapter2(ArrayList<Artist> artists) {
        super(artists, false);
    }

    @Override
    String nameOf(Artist artist) {
        return artist.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card_small);
    }

    @Override
    void bindRow(RowHolder holder, Artist artist) {
        // A null second line hides the subtitle.
        holder.show(artist.getImageThumb(), artist.getName(), null);
    }
}
