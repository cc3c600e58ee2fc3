/*
 * Scroll-to-top handler for the profile topics list: it hides the button, then returns the list to
 * its first item, jumping straight there from far down and animating only when already near the
 * top.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

// กลับไปด้านบน / Scroll to the top
class ProfileFabClickListener implements View.OnClickListener {
    final Profile.ProfileTopicsFragment topicsTabFragment;

    ProfileFabClickListener(Profile.ProfileTopicsFragment topicsTabFragment) {
        this.topicsTabFragment = topicsTabFragment;
    }

    @Override
    public void onClick(View v) {
        topicsTabFragment.fab.hide();
        // Above 50 it jumps with scrollToPosition(0), otherwise smoothScrollToPosition(0).
        if (topicsTabFragment.topicsLayoutManager.findFirstVisibleItemPosition() > 50) {
            // A smooth scroll from row 51 or beyond would animate past every row in between.
            topicsTabFragment.topicsRecyclerView.scrollToPosition(0);
        } else {
            topicsTabFragment.topicsRecyclerView.smoothScrollToPosition(0);
        }
    }
}
