/*
 * Animation callback that sets the display's title view to GONE once an animation ends, so the
 * title no longer takes layout space; start and repeat events are ignored.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.view.animation.Animation;

class HideOnAnimationEndListener implements Animation.AnimationListener {
    final MessageDisplay display;

    HideOnAnimationEndListener(MessageDisplay display) {
        this.display = display;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        display.titleView.setVisibility(View.GONE);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
