/*
 * Answers SwipeBack's drag query for the new2 activity: true exactly when its imageContainer is
 * visible, ignoring the view and coordinates.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class SwipeGuardListener implements SwipeBack.OnInterceptMoveEventListener {
    final new2 activity;

    SwipeGuardListener(new2 activity) {
        this.activity = activity;
    }

    public boolean isViewDraggable(View view, int x, int y, int z) {
        return activity.imageContainer.getVisibility() == View.VISIBLE;
    }
}
