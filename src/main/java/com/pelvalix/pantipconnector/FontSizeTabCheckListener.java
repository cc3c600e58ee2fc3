/*
 * Saves the switch state under "is-font-size-tab", restarts the settings fragment's activity and
 * sets MainActivity.homeRebuildNeeded, as the font size and theme listeners also do.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class FontSizeTabCheckListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    FontSizeTabCheckListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean useTabletFontSize) {
        MyApplication.settingsEditor.putBoolean("is-font-size-tab", useTabletFontSize);
        MyApplication.settingsEditor.apply();
        MainActivity.restartActivity(settings.getActivity());
        MainActivity.homeRebuildNeeded = true;
    }
}
