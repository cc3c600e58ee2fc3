/*
 * On a tap, opens the profile's avatar in the image gallery, and does nothing while avatarUrl is
 * empty; avatarUrl must not be null.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class ProfileClickListener implements View.OnClickListener {
    final Profile profile;

    ProfileClickListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void onClick(View v) {
        if (profile.avatarUrl.equals("")) {
            return;
        }
        MyApplication.openImageGallery(profile, profile.avatarUrl);
    }
}
