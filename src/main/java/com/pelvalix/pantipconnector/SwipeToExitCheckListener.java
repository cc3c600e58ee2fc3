/*
 * Saves the switch state under "swipe_to_exit" right away; unlike the font size and theme
 * listeners, it restarts nothing.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class SwipeToExitCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    SwipeToExitCheckListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean swipeToExit) {
        MyApplication.settingsEditor.putBoolean("swipe_to_exit", swipeToExit);
        MyApplication.settingsEditor.apply();
    }
}
