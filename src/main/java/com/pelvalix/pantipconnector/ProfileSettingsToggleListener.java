package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class ProfileSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    ProfileSettingsToggleListener(ProfileSettings this_) {
        this.settings = this_;
    }

    final ProfileSettings settings;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Nothing is sent until profileLoaded is true. The new checked value itself is never
        // passed to the task.
        if (!ProfileSettings.profileLoaded)
            return;

        ProfileSettings.PmTrustTask pmTrustTask = new ProfileSettings.PmTrustTask(settings.getApplication());
        pmTrustTask.executeOnExecutor(MainActivity.threadPool);
    }
}
