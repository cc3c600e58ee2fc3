/*
 * Saves the checked state of a toggle under the emo_inventory setting. apply updates the shared
 * preferences in memory at once and writes them to disk in the background.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoInventoryToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment owner;

    EmoInventoryToggleListener(final Settings.TabSettingsFragment fragment) {
        this.owner = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_inventory", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
