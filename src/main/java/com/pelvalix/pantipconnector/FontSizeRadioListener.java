/*
 * Stores the chosen font size from a radio group as 0 to 3 under "font-size". It then restarts the
 * settings activity and sets MainActivity.homeRebuildNeeded.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class FontSizeRadioListener implements RadioGroup.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    FontSizeRadioListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int chosenFontSizeId) {
        // font_size0 to font_size3 each map to their own digit. An id that matches none of them
        // writes nothing, yet the listener still applies and restarts.
        if (chosenFontSizeId == R.id.font_size0) {
            MyApplication.settingsEditor.putInt("font-size", 0);
        }
        else if (chosenFontSizeId == R.id.font_size1) {
            MyApplication.settingsEditor.putInt("font-size", 1);
        }
        else if (chosenFontSizeId == R.id.font_size2) {
            MyApplication.settingsEditor.putInt("font-size", 2);
        }
        else if (chosenFontSizeId == R.id.font_size3) {
            MyApplication.settingsEditor.putInt("font-size", 3);
        }
        // apply updates the preferences in memory at once, so the restarted activity sees the new
        // value.
        MyApplication.settingsEditor.apply();
        MainActivity.restartActivity(settings.getActivity());
        MainActivity.homeRebuildNeeded = true;
    }
}
