/*
 * Tells the swipe-back gesture whether the message screen keeps a horizontal drag. It does while
 * its web view can still scroll in the direction opposite to the second argument, or while the
 * image container is visible.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.github.ksoichiro.android.observablescrollview.ObservableWebView;
import com.hannesdorfmann.swipeback.SwipeBack;

class ScrollCheckListener implements SwipeBack.OnInterceptMoveEventListener {
    final MessageDisplay messageDisplay;

    ScrollCheckListener(MessageDisplay messageDisplay) {
        this.messageDisplay = messageDisplay;
    }

    @Override
    public boolean isViewDraggable(View pager, int page, int positionOffset, int positionOffsetPixels) {
        ObservableWebView webView = messageDisplay.webView;
        // Until the web view exists, no view claims the drag.
        if (webView == null)
            return false;

        // The sign is flipped before the check, so a positive page value asks whether the web view
        // can scroll toward its left edge.
        return webView.canScrollHorizontally(-page) || messageDisplay.imageContainer.getVisibility() == View.VISIBLE;
    }
}
