/*
 * Persists a settings switch: every check change writes the new state under "emo_pien" in the
 * shared settings editor and applies it immediately.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoPienToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment owner;

    EmoPienToggleListener(Settings.TabSettingsFragment fragment) {
        this.owner = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_pien", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
