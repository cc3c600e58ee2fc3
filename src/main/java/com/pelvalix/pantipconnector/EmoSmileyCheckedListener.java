/*
 * Saves a settings-tab switch as the boolean preference "emo_smiley" through the shared
 * MyApplication.settingsEditor each time its checked state changes.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoSmileyCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment tabSettingsPage;

    public EmoSmileyCheckedListener(Settings.TabSettingsFragment tabSettingsFragment) {
        this.tabSettingsPage = tabSettingsFragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_smiley", isChecked);
        // apply() updates the preferences in memory at once and writes to disk in the background,
        // so the toggle does not block.
        MyApplication.settingsEditor.apply();
    }
}
