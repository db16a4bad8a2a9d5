/*
 * Album cards in the small layout over the caller's list, with no footer; the base class handles
 * counts and loading rows, and bindRow shows thumbnail, name and artist.
 */
package app.adapter;

import android.view.ViewGroup;

import app.async.model.Album;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A horizontal row of album cards (home and search); taps are read by the list's touch listener.
 */
public class AlbumAdapter2 extends BaseListAdapter<Album, RowHolder> {

    public AlbumAdapter2(ArrayList<Album> albums) {
        // Passing false means no footer, so the row count is just the list size.
        super(albums, false);
    }

    @Override
    String nameOf(Album album) {
        return album.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card_small);
    }

    @Override
    void bindRow(RowHolder holder, Album album) {
        holder.show(album.getImageThumb(), album.getName(), album.getArtist());
    }
}
