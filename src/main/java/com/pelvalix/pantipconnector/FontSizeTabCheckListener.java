package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class FontSizeTabCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    FontSizeTabCheckListener(Settings.GeneralSettingsFragment this_) {
        this.settings = this_;
    }

    /**
     * Saves "is-font-size-tab" and restarts right away. apply() runs first, so the restarted
     * activity reads the new value.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        MyApplication.settingsEditor.putBoolean("is-font-size-tab", b);
        MyApplication.settingsEditor.apply();
        MainActivity.restartActivity(settings.getActivity());
        MainActivity.homeRebuildNeeded = true;
    }
}
