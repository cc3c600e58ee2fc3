package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class NewMessageSwipeListener implements SwipeBack.OnInterceptMoveEventListener {
    final NewMessage message;
    final View ll_box;

    NewMessageSwipeListener(NewMessage message, View ll_box) {
        this.message = message;
        this.ll_box = ll_box;
    }

    /**
     * True only while ll_box is visible. The coordinates are not used.
     */
    public boolean isViewDraggable(View view, int x, int y, int z) {
        return ll_box.getVisibility() == View.VISIBLE;
    }
}
