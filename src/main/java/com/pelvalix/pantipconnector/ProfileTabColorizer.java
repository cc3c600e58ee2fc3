package com.pelvalix.pantipconnector;

class ProfileTabColorizer implements SlidingTabLayout.TabColorizer {

    final Profile profile;

    ProfileTabColorizer(Profile profile) {
        this.profile = profile;
    }

    @Override
    public int getIndicatorColor(int position) {
        return 0xffffffff;
    }
}
