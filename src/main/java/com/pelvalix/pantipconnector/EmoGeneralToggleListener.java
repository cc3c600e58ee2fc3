/*
 * Saves the checked state of a toggle under the emo_general setting. apply updates the shared
 * preferences in memory at once and writes them to disk in the background.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoGeneralToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment owner;

    EmoGeneralToggleListener(final Settings.TabSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_general", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
