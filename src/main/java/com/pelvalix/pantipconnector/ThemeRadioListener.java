/*
 * Stores the chosen theme from a radio group as 0 to 4 under "themes". It then restarts the
 * settings activity and sets MainActivity.homeRebuildNeeded.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class ThemeRadioListener implements RadioGroup.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment settings;

    ThemeRadioListener(Settings.GeneralSettingsFragment generalSettingsPage) {
        this.settings = generalSettingsPage;
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int chosenThemeId) {
        // theme0 to theme4 each map to their own digit; for example, theme3 stores 3. An id that
        // matches none of them writes nothing, yet the listener still applies and restarts.
        if (chosenThemeId == R.id.theme0) {
            MyApplication.settingsEditor.putInt("themes", 0);
        }
        else if (chosenThemeId == R.id.theme1) {
            MyApplication.settingsEditor.putInt("themes", 1);
        }
        else if (chosenThemeId == R.id.theme2) {
            MyApplication.settingsEditor.putInt("themes", 2);
        }
        else if (chosenThemeId == R.id.theme3) {
            MyApplication.settingsEditor.putInt("themes", 3);
        }
        else if (chosenThemeId == R.id.theme4) {
            MyApplication.settingsEditor.putInt("themes", 4);
        }
        // Applied before the restart so that the new activity reads the new theme.
        MyApplication.settingsEditor.apply();
        MainActivity.restartActivity(settings.getActivity());
        MainActivity.homeRebuildNeeded = true;
    }
}
