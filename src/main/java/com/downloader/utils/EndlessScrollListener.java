/*
 * Pages a RecyclerView that uses a LinearLayoutManager: each scroll compares the item count with
 * the count seen when the last page was asked for. It calls the subclass's onLoadMore once the
 * last visible row is within five rows of the end. The loading flag then blocks more calls until
 * the count grows, the adapter is swapped, the list shrinks, or a drag begins.
 * onScrollStateChanged feeds back into onScrolled, so both share currentPage, previousTotal,
 * loading and the remembered adapter.
 */
package com.downloader.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Calls onLoadMore when a list is scrolled near its end, once until the list grows or a new drag
 * starts, so a page that did not come (offline, a failed request) is asked for again.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {
    /**
     * Rows from the end at which the next page is asked for: with 20 rows, a last visible position
     * of 15 or more triggers it (15 + 5 >= 20).
     */
    private static final int VISIBLE_THRESHOLD = 5;
    private final LinearLayoutManager layoutManager;
    /**
     * Reset to 0 and incremented before each call, so the first onLoadMore after a reset gets page
     * 1.
     */
    private int currentPage = 0;
    /**
     * Item count when the current request was made; a larger count later means that page arrived.
     */
    private int previousTotal = 0;
    /**
     * Overwritten by the reset on the first scroll that finds an adapter attached.
     */
    private boolean loading = true;
    /**
     * Compared by identity only, to notice that the list was given a different adapter.
     */
    private RecyclerView.Adapter<?> adapter;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView view, int dx, int dy) {
        int total = layoutManager.getItemCount();
        int last = layoutManager.findLastVisibleItemPosition();
        // A new adapter (a new query's first page) or a shorter list starts the paging again.
        if (view.getAdapter() != adapter || total < previousTotal) {
            adapter = view.getAdapter();
            currentPage = 0;
            previousTotal = total;
            // An empty list stays loading until its first rows come, so no page is asked for
            // before then; a list that already has rows may ask at once.
            loading = total == 0;
        }
        // Rows were added since the request, so the page came and the next one may be asked for.
        if (loading && total > previousTotal) {
            loading = false;
            previousTotal = total;
        }
        if (!loading && last + VISIBLE_THRESHOLD >= total) {
            currentPage++;
            onLoadMore(currentPage, total);
            // Set after the call, so further scrolls ask nothing until the count grows or a drag
            // starts.
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(RecyclerView view, int newState) {
        // A drag clears the block and takes the current count as the new baseline, so a request
        // that brought no rows is made again, with a page number one higher.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            loading = false;
            previousTotal = layoutManager.getItemCount();
            // onScrolled does not read dx or dy, so zeros rerun the check without any scrolling.
            onScrolled(view, 0, 0);
        }
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
