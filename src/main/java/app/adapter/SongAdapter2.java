/*
 * Song cards in the small layout over the caller's list, reusing showSong so the picture choice
 * and playing mark match the full song rows. There is no footer and no exposed filter, so the
 * tapped position is the song's index in the list.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.async.listener.AdapterClickListener;
import app.async.model.Song;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A horizontal row of song cards (home and search); a tap reports the card's position.
 */
public class SongAdapter2 extends BaseListAdapter<Song, RowHolder> {
    private final AdapterClickListener listener;

    public SongAdapter2(Context context, ArrayList<Song> songs, AdapterClickListener listener) {
        super(songs, false);
        this.listener = listener;
    }

    @Override
    String nameOf(Song song) {
        return song.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card_small);
    }

    @Override
    void bindRow(final RowHolder holder, Song song) {
        holder.showSong(song);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read at tap time, since the card may have moved since it was bound.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    listener.onItemClick(position);
                }
            }
        });
    }
}
