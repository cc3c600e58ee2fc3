/*
 * Tab colorizer for the sliding tab strip; the position argument is ignored, so the indicator
 * looks the same on each tab.
 */
package com.pelvalix.pantipconnector;

import android.graphics.Color;

/**
 * Every tab gets opaque white.
 */
class TabColorListener implements SlidingTabLayout2.TabColorizer {
    final MainActivity activity;

    TabColorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return Color.WHITE;
    }
}
