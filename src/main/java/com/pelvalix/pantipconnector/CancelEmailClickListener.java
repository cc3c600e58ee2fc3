package com.pelvalix.pantipconnector;

import android.view.View;

class CancelEmailClickListener implements View.OnClickListener {
    final ProfileSettings settings;

    CancelEmailClickListener(ProfileSettings profileSettingsScreen) {
        this.settings = profileSettingsScreen;
    }

    @Override
    public void onClick(View view) {
        // CancelEmailTask is an inner class, so it must be created from a ProfileSettings
        // instance.
        ProfileSettings.CancelEmailTask task = settings.new CancelEmailTask();
        task.executeOnExecutor(MainActivity.threadPool);

    }
}
