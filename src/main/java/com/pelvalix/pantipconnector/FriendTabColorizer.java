/*
 * Gives every tab the same white indicator, whatever the position. The stored activity is not
 * used.
 */
package com.pelvalix.pantipconnector;

import android.graphics.Color;

class FriendTabColorizer implements SlidingTabLayout.TabColorizer {
    final Friend activity;

    FriendTabColorizer(Friend activity) {
        this.activity = activity;
    }

    @Override
    public int getIndicatorColor(int position) {
        return Color.WHITE;
    }
}
