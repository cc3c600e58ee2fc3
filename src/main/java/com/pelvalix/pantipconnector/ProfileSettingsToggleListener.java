/*
 * Once profile settings have loaded, any toggle of the switch starts ProfileSettings.PmTrustTask
 * on MainActivity.threadPool, built from the screen's Application.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class ProfileSettingsToggleListener implements CompoundButton.OnCheckedChangeListener {
    ProfileSettingsToggleListener(ProfileSettings profileScreen) {
        this.profileScreen = profileScreen;
    }

    final ProfileSettings profileScreen;

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean pmOnlyTrusted) {
        // Toggles made while ProfileSettings.profileLoaded is false start no task. The checked
        // value is never passed on; the task gets only the Application.
        if (!ProfileSettings.profileLoaded)
            return;

        ProfileSettings.PmTrustTask pmTrustTask = new ProfileSettings.PmTrustTask(profileScreen.getApplication());
        pmTrustTask.executeOnExecutor(MainActivity.threadPool);
    }
}
