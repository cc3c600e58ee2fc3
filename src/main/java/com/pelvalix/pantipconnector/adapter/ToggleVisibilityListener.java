/*
 * Click handler for a full-screen image page that switches the pager adapter's toolbar between
 * VISIBLE and GONE.
 */
package com.pelvalix.pantipconnector.adapter;

import android.view.View;

class ToggleVisibilityListener implements View.OnClickListener {
    final FullscreenImagePagerAdapter imagePagerAdapter;

    ToggleVisibilityListener(FullscreenImagePagerAdapter fullscreenImagePagerAdapter) {
        this.imagePagerAdapter = fullscreenImagePagerAdapter;
    }

    @Override
    public void onClick(View view) {
        // GONE, so a hidden toolbar also gives up its layout space.
        if (this.imagePagerAdapter.toolbar.getVisibility() == View.VISIBLE) {
            this.imagePagerAdapter.toolbar.setVisibility(View.GONE);
        } else {
            this.imagePagerAdapter.toolbar.setVisibility(View.VISIBLE);
        }
    }
}
