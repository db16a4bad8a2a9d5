/*
 * Finds the five row views once per holder, so binding only sets them. show fills the picture,
 * title and an optional second line. showSong adds the song's picture choice and the playing mark,
 * which isPlaying reads by index from the shared queue in AppConfig.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.async.model.Song;

import com.downloader.myanmarmusic.R;
import com.downloader.utils.AppConfig;
import com.squareup.picasso.Picasso;

/**
 * A list row or card: picture, title, second line, the playing mark and the options button. The
 * row layouts (row_song, row_card, row_card_small) all hold these five views.
 */
class RowHolder extends RecyclerView.ViewHolder {
    final ImageView picture;
    final TextView title, subtitle, playing, more;

    RowHolder(ViewGroup parent, int layout) {
        super(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        picture = (ImageView) itemView.findViewById(R.id.iv_row_picture);
        title = (TextView) itemView.findViewById(R.id.tv_row_title);
        subtitle = (TextView) itemView.findViewById(R.id.tv_row_subtitle);
        playing = (TextView) itemView.findViewById(R.id.tv_row_playing);
        more = (TextView) itemView.findViewById(R.id.tv_row_more);
    }

    /** Fills the row; an empty second line is hidden. */
    void show(String image, String name, String second) {
        loadPicture(picture, image);
        title.setText(name);
        if (second == null || second.isEmpty()) {
            // Visibility is set both ways because a recycled holder may keep a hidden subtitle
            // from an earlier row.
            subtitle.setVisibility(View.GONE);
        } else {
            subtitle.setVisibility(View.VISIBLE);
            subtitle.setText(second);
        }
    }

    /** Fills a song row, with the mark when the song is the one playing. */
    void showSong(Song song) {
        // Prefers the small image and falls back to the full one when the small one is null or
        // empty.
        String image = song.getImageSmall() == null || song.getImageSmall().isEmpty() ? song.getImage() : song.getImageSmall();
        show(image, song.getName(), song.getArtist());
        playing.setVisibility(isPlaying(song) ? View.VISIBLE : View.GONE);
    }

    /** Loads a picture; without one (a local song) only the placeholder shows. */
    static void loadPicture(ImageView view, String image) {
        // Picasso rejects an empty path, so an empty image is sent as null, which shows just the
        // placeholder.
        Picasso.get().load(image == null || image.isEmpty() ? null : image)
                .placeholder(R.drawable.placeholder_song).into(view);
    }

    /** Whether the song is the play queue's current one. */
    static boolean isPlaying(Song song) {
        // Guards against an empty queue or an out-of-range play position, such as -1, before
        // indexing.
        if (AppConfig.playingSongs.isEmpty() || AppConfig.playPosition < 0
                || AppConfig.playPosition >= AppConfig.playingSongs.size()) {
            return false;
        }
        Song current = AppConfig.playingSongs.get(AppConfig.playPosition);
        // Songs match by id, so a song without an id never counts as playing.
        return current != null && song.getId() != null && song.getId().equals(current.getId());
    }
}
