package com.pelvalix.pantipconnector;

import android.view.View;

class ProfileRefreshClickListener implements View.OnClickListener {
    final ProfileSettings settings;

    ProfileRefreshClickListener(ProfileSettings this_) {
        this.settings = this_;
    }

    @Override
    public void onClick(View view) {
        // CancelEmailTask is an inner class, so it must be created from a ProfileSettings
        // instance.
        ProfileSettings.CancelEmailTask task = settings.new CancelEmailTask();
        task.executeOnExecutor(MainActivity.threadPool);

    }
}
