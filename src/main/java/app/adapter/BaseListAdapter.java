/*
 * Turns a caller-owned list into RecyclerView rows of two kinds: item rows, which the subclass
 * builds and fills through createRow and bindRow, and loading rows for the footer and for null
 * entries. Every position goes through shown(), which is the filtered list while a filter is set
 * and the caller's list otherwise, so counting, typing and binding always agree. Subclasses supply
 * nameOf for the filter. They reach items, list positions, removal and the footer through the
 * package-private helpers.
 */
package app.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Filter;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * The part the list adapters share: the caller's list (which the caller grows page by page), the
 * rows a name filter leaves shown, and a loading footer shown while more pages may come. A null
 * entry in the list is shown as a loading row too.
 */
abstract class BaseListAdapter<T, H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ROW = 0, TYPE_LOADING = 1;

    private final ArrayList<T> items;
    /** The rows the filter left; null while no filter text is set. */
    private ArrayList<T> filtered;
    private boolean footer;
    private Filter filter;

    BaseListAdapter(ArrayList<T> items, boolean footer) {
        this.items = items;
        this.footer = footer;
    }

    /** The name the filter matches. */
    abstract String nameOf(T item);

    abstract H createRow(ViewGroup parent);

    abstract void bindRow(H holder, T item);

    private ArrayList<T> shown() {
        return filtered != null ? filtered : items;
    }

    /** The item of a shown row. */
    T itemAt(int position) {
        return shown().get(position);
    }

    /** The position in the caller's list of the item of a shown row. */
    int listPosition(int position) {
        // Maps a filtered row back with indexOf, which takes the first equal item: with items [a,
        // b, c] and filtered [b], row 0 gives 1.
        return filtered != null ? items.indexOf(filtered.get(position)) : position;
    }

    /** Whether the row is the loading footer or a null entry's loading row. */
    boolean isLoadingRow(int position) {
        // A position at or past the shown size is the footer: with 10 shown rows and the footer
        // on, position 10 is a loading row.
        return position >= shown().size() || shown().get(position) == null;
    }

    /** Hides the loading footer: no more pages will come. */
    void removeFooter() {
        if (footer) {
            footer = false;
            // The footer sat just after the shown rows, so its position is their count.
            notifyItemRemoved(shown().size());
        }
    }

    /** Takes an item out of the caller's list and the shown rows. */
    void removeItem(T item) {
        items.remove(item);
        if (filtered != null) {
            filtered.remove(item);
        }
        // A full refresh, since the item's row position can differ between the two lists.
        notifyDataSetChanged();
    }

    /** Shows only the rows whose name holds the text (any case); an empty text shows all again. */
    Filter nameFilter() {
        if (filter == null) {
            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence text) {
                    FilterResults results = new FilterResults();
                    if (text != null && text.length() > 0) {
                        String query = text.toString().toLowerCase();
                        ArrayList<T> found = new ArrayList<>();
                        // performFiltering runs off the main thread, so the loop walks a snapshot
                        // of the caller's list rather than the list itself.
                        for (T item : new ArrayList<>(items)) {
                            // Null entries have no name and are left out of the results.
                            String name = item == null ? null : nameOf(item);
                            if (name != null && name.toLowerCase().contains(query)) {
                                found.add(item);
                            }
                        }
                        // Without text, values stays null, and publishResults turns that back into
                        // no filter.
                        results.values = found;
                        results.count = found.size();
                    }
                    return results;
                }

                @Override
                @SuppressWarnings("unchecked")
                protected void publishResults(CharSequence text, FilterResults results) {
                    // The filtered list is fixed here: items the caller adds afterwards show only
                    // when the filter runs again.
                    filtered = (ArrayList<T>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
        return filter;
    }

    @Override
    public int getItemCount() {
        return shown().size() + (footer ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isLoadingRow(position) ? TYPE_LOADING : TYPE_ROW;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_LOADING) {
            // ViewHolder is abstract, so an empty anonymous subclass wraps the loading layout.
            return new RecyclerView.ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_loading, parent, false)) {
            };
        }
        return createRow(parent);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (!isLoadingRow(position)) {
            // The cast holds because item-row holders only come from createRow.
            bindRow((H) holder, itemAt(position));
        }
    }
}
