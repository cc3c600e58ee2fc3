package com.pelvalix.pantipconnector;

import android.view.View;

// กลับไปด้านบน / Scroll to the top
class ProfileFabClickListener implements View.OnClickListener {
    final Profile.ProfileTopicsFragment profile;

    ProfileFabClickListener(Profile.ProfileTopicsFragment profile) {
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        profile.fab.hide();
        // Above 50 from topicsLayoutManager.G() h(0) is used, otherwise i(0).
        if (profile.topicsLayoutManager.findFirstVisibleItemPosition() > 50) {
            profile.topicsRecyclerView.scrollToPosition(0);
        } else {
            profile.topicsRecyclerView.smoothScrollToPosition(0);
        }
    }
}
