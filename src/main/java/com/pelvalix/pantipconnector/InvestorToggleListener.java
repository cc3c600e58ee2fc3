/*
 * Persists a settings switch: each check change writes the new state under "emo_mao_investor" in
 * the shared settings editor and applies it at once.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class InvestorToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.TabSettingsFragment owner;

    InvestorToggleListener(Settings.TabSettingsFragment fragment) {
        this.owner = fragment;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("emo_mao_investor", isChecked);
        MyApplication.settingsEditor.apply();
    }
}
