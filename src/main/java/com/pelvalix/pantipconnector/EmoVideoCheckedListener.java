/*
 * Writes the checked state of a tab settings switch to preferences under the key "emo_vdo" through
 * MyApplication.settingsEditor, applying the edit immediately on each change.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoVideoCheckedListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment settingsFragment;

    EmoVideoCheckedListener(Settings.TabSettingsFragment tabSettingsFragment) {
        this.settingsFragment = tabSettingsFragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean showVideoEmo) {
        // Saved on every toggle; unlike tab_club, this leaves MainActivity.homeRebuildNeeded unchanged.
        MyApplication.settingsEditor.putBoolean("emo_vdo", showVideoEmo);
        // The put above is only saved once apply() runs; nothing else in this listener reacts to
        // the new value.
        MyApplication.settingsEditor.apply();
    }
}
