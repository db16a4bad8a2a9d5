/*
 * Category cards in the full-size layout over the caller's list, starting with a loading footer
 * that hideFooter removes once no pages remain. Cards show the category's full image rather than a
 * thumbnail, and no second line. Lookup and filtering go through the shown rows.
 */
package app.adapter;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Filter;

import app.async.model.Category;

import com.downloader.myanmarmusic.R;

import java.util.ArrayList;

/**
 * A grid of category cards ended by a loading row while more pages may come; taps are read by the
 * list's touch listener.
 */
public class CategoriesAdapter extends BaseListAdapter<Category, RowHolder> {

    public CategoriesAdapter(Context context, ArrayList<Category> categories) {
        // True starts the grid with the loading footer, so an empty list still shows one row.
        super(categories, true);
    }

    public Category getItem(int position) {
        return itemAt(position);
    }

    /** Filters the shown categories by name. */
    public Filter getFilter() {
        return nameFilter();
    }

    /** Whether the row is the loading footer, which takes the grid's whole width. */
    public boolean isFooter(int position) {
        return isLoadingRow(position);
    }

    /** Hides the loading footer: no more pages will come. */
    public void hideFooter() {
        removeFooter();
    }

    @Override
    String nameOf(Category category) {
        return category.getName();
    }

    @Override
    RowHolder createRow(ViewGroup parent) {
        return new RowHolder(parent, R.layout.row_card);
    }

    @Override
    void bindRow(RowHolder holder, Category category) {
        holder.show(category.getImage(), category.getName(), null);
    }
}
