package com.pelvalix.pantipconnector;

/**
 * Every tab gets -1, which as an ARGB int is opaque white.
 */
class TabColorListener implements SlidingTabLayout2.TabColorizer {
    final MainActivity activity;

    TabColorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return -1;
    }
}
