package com.pelvalix.pantipconnector;

import android.view.MotionEvent;
import android.view.View;

/**
 * Returning true consumes the touch, so the view ignores touches while pickingImage is set.
 */
class TouchBlocker implements View.OnTouchListener {
    final MainActivity.ImageInventoryFragment inventoryPage;

    TouchBlocker(MainActivity.ImageInventoryFragment inventoryPage) {
        this.inventoryPage = inventoryPage;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return MainActivity.ImageInventoryFragment.pickingImage;
    }
}
