/*
 * Dialog button handler that closes the profile screen it was built with, whichever button was
 * pressed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ProfileFinishListener implements DialogInterface.OnClickListener {
    final Profile profile;

    ProfileFinishListener(Profile profile) {
        this.profile = profile;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        profile.finish();
    }
}
