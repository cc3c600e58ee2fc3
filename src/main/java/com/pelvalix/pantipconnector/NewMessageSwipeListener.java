/*
 * Answers SwipeBack's drag query for the NewMessage screen by looking only at the image panel
 * handed in at construction; the NewMessage reference is stored but not consulted here.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import com.hannesdorfmann.swipeback.SwipeBack;

class NewMessageSwipeListener implements SwipeBack.OnInterceptMoveEventListener {
    final NewMessage message;
    final View imagePanel;

    NewMessageSwipeListener(NewMessage message, View imagePanel) {
        this.message = message;
        this.imagePanel = imagePanel;
    }

    /**
     * True only while imagePanel is visible. The coordinates are not used.
     */
    public boolean isViewDraggable(View view, int x, int y, int z) {
        return imagePanel.getVisibility() == View.VISIBLE;
    }
}
