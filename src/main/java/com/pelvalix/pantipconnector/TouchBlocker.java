package com.pelvalix.pantipconnector;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returning true consumes the touch, so the view ignores touches while allPagesLoaded is set.
 */
class TouchBlocker implements View.OnTouchListener {
    final MainActivity.ImageInventoryFragment activity;

    TouchBlocker(MainActivity.ImageInventoryFragment activity) {
        this.activity = activity;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return MainActivity.ImageInventoryFragment.allPagesLoaded;
    }
}
