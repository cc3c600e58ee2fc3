/*
 * Answers the swipe-back layout's question of whether Recommend's pager keeps a drag, using the
 * page index and scroll offset that Recommend keeps up to date. A false answer lets swipe-back
 * take the drag.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class RecommendSwipeBackFilter implements SwipeBack.OnInterceptMoveEventListener {
    final Recommend recommend;

    RecommendSwipeBackFilter(Recommend recommend) {
        this.recommend = recommend;
    }

    /**
     * Returns false for any view but the pager, on page 0 at scroll 0 with pixels >= 0, and on
     * page getCount() - 1 with pixels <= 0; otherwise returns true.
     */
    @Override
    public boolean isViewDraggable(View v, int pixels, int x, int y) {
        if (v != Recommend.pager) {
            return false;
        }

        // With 5 pages, page 4 and pixels -10 gives false. Page 2 gives true for any pixels. Page
        // 0 at offset 0 is true only when pixels is below 0.
        return (this.recommend.selectedPage != 0 || this.recommend.pageOffsetPixels != 0 || pixels < 0)
                && (this.recommend.selectedPage != this.recommend.pagerAdapter.getCount() - 1 || pixels > 0);
    }
}
