/*
 * Infinite-scroll trigger for a RecyclerView with a LinearLayoutManager; subclasses implement
 * onLoadMore, which receives the next page number. The loading flag stays true until the layout
 * manager's item count grows past the count recorded at the last load. After that, the next
 * downward scroll near the end requests another page and sets loading again.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessRecyclerScrollListener extends RecyclerView.OnScrollListener {
    private LinearLayoutManager layoutManager;
    /**
     * Starting true means the first page's items must arrive, raising the item count, before any
     * scroll can ask for page 2.
     */
    public boolean loading = true;

    int firstVisibleItem;
    int visibleItemCount;
    int totalItemCount;
    private int previousTotal = 0;
    /**
     * Starts at 1, so the first onLoadMore call receives 2.
     */
    private int currentPage = 1;

    public EndlessRecyclerScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Upward and purely horizontal scrolls (dy <= 0) are ignored.
        if (dy > 0) {
            visibleItemCount = recyclerView.getChildCount();
            totalItemCount = layoutManager.getItemCount();
            firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

            // findFirstVisibleItemPosition returns -1 when nothing is laid out, for example after
            // the list is emptied. Resetting previousTotal lets the next count growth unlock
            // loading again.
            if (firstVisibleItem == -1) {
                previousTotal = 0;
            }

            if (loading) {
                if (totalItemCount > previousTotal) {
                    loading = false;
                    previousTotal = totalItemCount;
                }
            }

            // Request the next page when within 5 items of the end.
            if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5) ){
                // Example: with 25 items, 8 children on screen and first visible 12, 25 - 8 = 17
                // <= 12 + 5, so the next page is requested.
                currentPage++;
                onLoadMore(currentPage);
                loading = true;
            }
        }
    }

    public abstract void onLoadMore(int current_page);
}
