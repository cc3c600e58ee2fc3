package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

/**
 * Saves "swipe_to_exit" immediately. Unlike theme or font settings, no restart follows.
 */
class SwipeToExitCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    SwipeToExitCheckListener(Settings.GeneralSettingsFragment this_) {
        this.settings = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        MyApplication.settingsEditor.putBoolean("swipe_to_exit", b);
        MyApplication.settingsEditor.apply();
    }
}
