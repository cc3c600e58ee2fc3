/*
 * SwipeBack listener that acts only when a swipe completes: it then finishes the activity with no
 * exit animation, and its other callbacks are empty.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

final class SwipeBackFinishListener implements SwipeBack.SwipeBackListener {

    SwipeBackFinishListener() {
    }

    @Override
    public void onOffsetChanged(SwipeBack swipeBack, float openRatio, int offsetPixels) {

    }

    @Override
    public void onPrepareSwipeBackView(SwipeBack swipeBack, Activity activity, View view) {

    }

    @Override
    public void onSwipeBackCompleted(SwipeBack swipeBack, Activity activity) {
        activity.finish();
        // Passing zero for both resources turns off the pending transition, so no animation plays
        // after the swipe.
        activity.overridePendingTransition(0, 0);
    }

    @Override
    public void onSwipeBackReseted(SwipeBack swipeBack, Activity activity) {

    }
}
