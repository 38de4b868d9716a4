package com.nortarel.app.Library;

import android.widget.AbsListView;

/**
 * Asks for the next page when a list or grid is scrolled near its end. The screen loads page 1
 * itself; once its rows are in, coming within visibleThreshold rows of the end calls onLoadMore
 * with page 2, then 3, and so on. After a call that starts a load, the next one waits until new
 * rows arrive. When the row count drops, the list was reloaded from page 1 and counting starts
 * over.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // Rows left below the visible ones when the next page is asked for.
    private int visibleThreshold = 5;
    // The last page whose rows have arrived.
    private int currentPage = 0;
    // The row count when that page arrived.
    private int previousTotalItemCount = 0;
    // True while waiting for the rows of a page.
    private boolean loading = true;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (totalItemCount < previousTotalItemCount) {
            // The list was emptied or reloaded: what it holds now (if anything) is page 1.
            currentPage = 0;
            previousTotalItemCount = 0;
            loading = true;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }
        if (!loading && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            loading = onLoadMore(currentPage + 1, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    /**
     * Loads the given page. Returns true when rows are now being loaded, so no further page is
     * asked for until they arrive.
     */
    public abstract boolean onLoadMore(int page, int totalItemsCount);
}
