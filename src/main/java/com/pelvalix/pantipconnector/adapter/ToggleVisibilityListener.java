package com.pelvalix.pantipconnector.adapter;

import android.view.View;

class ToggleVisibilityListener implements View.OnClickListener {
    final FullscreenImagePagerAdapter pager;

    ToggleVisibilityListener(FullscreenImagePagerAdapter fullscreenImagePagerAdapter) {
        this.pager = fullscreenImagePagerAdapter;
    }

    @Override
    public void onClick(View view) {
        // 0 is View.VISIBLE and 8 is View.GONE, so a hidden toolbar also gives up its layout
        // space.
        if (this.pager.toolbar.getVisibility() == 0) {
            this.pager.toolbar.setVisibility(8);
        } else {
            this.pager.toolbar.setVisibility(0);
        }
    }
}
