/*
 * Grid item decoration that sets each cell's offsets from its adapter position. Top space goes
 * only on the first row and bottom space on every item, so rows are one spacing apart. The outer
 * columns get a full spacing on their outer edge and half on their inner edge.
 */
package com.pelvalix.pantipconnector.grid;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds spacing around the items of a grid with three or four columns.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;
    private final int spanCount;

    public GridSpacingItemDecoration(int spacing, int spanCount) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        // Add top margin only for the first row to avoid double space between items
        int position = parent.getChildAdapterPosition(view);
        // Positions below spanCount are the first row, e.g. 0 to 2 with three columns.
        if (position < spanCount) {
            outRect.top = spacing;
        }

        // Column is position % spanCount. With spacing 5, the outer edges get 5, each inner edge
        // gets 5/2 = 2 by integer division, and neighbouring cells are 4 apart. Any spanCount
        // other than 3 or 4 leaves left and right at their incoming values.
        if (spanCount == 3) {
            if (position % spanCount == 0) {
                // 0, 3, ...
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 1) {
                // 1, 4, ...
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else {
                // 2, 5, ...
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        } else if (spanCount == 4) {
            if (position % spanCount == 0) {
                // 0, 4, ...
                outRect.left = spacing;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 1) {
                // 1, 5, ...
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else if (position % spanCount == 2) {
                // 2, 6, ...
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            } else {
                // 3, 7, ...
                outRect.left = spacing / 2;
                outRect.right = spacing;
            }
        }

        // Every item gets bottom space, so the first row's top is the only extra vertical space.
        outRect.bottom = spacing;
    }
}
