/*
 * Persists a settings switch: each check change writes the new state under "emo_papan" in the
 * shared settings editor and applies it at once.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class PapanToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment owner;

    PapanToggleListener(Settings.TabSettingsFragment fragment) {
        this.owner = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_papan", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
