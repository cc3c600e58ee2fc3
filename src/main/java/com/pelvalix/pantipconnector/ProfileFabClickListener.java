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
        profile.fab.a();
        // Above 50 from topicsLayoutManager.G() h(0) is used, otherwise i(0).
        if (profile.topicsLayoutManager.G() > 50) {
            profile.topicsRecyclerView.h(0);
        } else {
            profile.topicsRecyclerView.i(0);
        }
    }
}
