/*
 * Swipe-back intercept check for FullScreenImageGalleryActivity. It keeps drags on the image pager
 * while paging back or panning is still possible.
 */
package com.pelvalix.pantipconnector.library.activities;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

/**
 * A drag on the pager stays with it past the first page, where it turns back a page, and while
 * the image shown is zoomed, where it pans the image; only then does swipe-back leave it alone.
 */
class SwipeInterceptListener implements SwipeBack.OnInterceptMoveEventListener {
    final FullScreenImageGalleryActivity activity;

    SwipeInterceptListener(FullScreenImageGalleryActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean isViewDraggable(View v, int delta, int x, int y) {
        // Any view but the pager returns false, so swipe-back may take drags from it.
        if (v == activity.viewPager) {
            int position = activity.viewPager.getCurrentItem();
            // Page 0 with an unzoomed image gives false; page 0 zoomed, or page 3 either way,
            // gives true. delta is never read, so the drag direction does not matter.
            return position > 0 || activity.imageAdapter.isZoomed(position);
        }
        return false;
    }
}
