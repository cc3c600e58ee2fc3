/*
 * Animator update callback that moves the history toolbar and list vertically by the animated
 * value and shrinks the root view's height by the same amount.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class HistoryAnimationListener implements com.nineoldandroids.animation.ValueAnimator.AnimatorUpdateListener {

    final History historyHost;

    HistoryAnimationListener(History historyHost) {
        this.historyHost = historyHost;
    }

    @Override
    public void onAnimationUpdate(com.nineoldandroids.animation.ValueAnimator animation) {
        // The root height is measured only while the stored value is still zero and then reused,
        // so every frame subtracts from the original height. For example, a height of 1200 px and
        // a value of 150 give 1050.
        if (historyHost.historyRootHeight == 0) {
            historyHost.historyRootHeight = historyHost.findViewById(R.id.root_view).getHeight();
        }
        final float animatedValue = (Float) animation.getAnimatedValue();
        com.nineoldandroids.view.ViewHelper.setTranslationY(historyHost.toolbar, animatedValue);
        View logsView = historyHost.findViewById(R.id.lv_history);
        com.nineoldandroids.view.ViewHelper.setTranslationY(logsView, animatedValue);
        historyHost.findViewById(R.id.root_view).getLayoutParams().height = historyHost.historyRootHeight
                - (int) animatedValue;
        // Changing the layout params does not lay the view out again by itself, so requestLayout
        // is needed for the new height to apply.
        logsView.requestLayout();
    }
}
