/*
 * Supplies the profile tabs' indicator colour, which is white at every tab position.
 */
package com.pelvalix.pantipconnector;

import android.graphics.Color;

class ProfileTabColorizer implements SlidingTabLayout.TabColorizer {

    final Profile profile;

    ProfileTabColorizer(Profile profile) {
        this.profile = profile;
    }

    @Override
    public int getIndicatorColor(int position) {
        return Color.WHITE;
    }
}
