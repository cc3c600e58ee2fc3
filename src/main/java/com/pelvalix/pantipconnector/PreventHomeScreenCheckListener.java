package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class PreventHomeScreenCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    PreventHomeScreenCheckListener(Settings.GeneralSettingsFragment this_) {
        this.settings = this_;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // Saves "prevent_home_screen_show" right away. There is no restart, so the value applies
        // the next time it is read.
        MyApplication.settingsEditor.putBoolean("prevent_home_screen_show", b);
        MyApplication.settingsEditor.apply();
    }
}
