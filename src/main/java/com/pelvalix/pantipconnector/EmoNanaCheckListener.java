/*
 * Saves a settings switch's checked state under the "emo_nana" key through
 * MyApplication.settingsEditor, calling apply after every change.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmoNanaCheckListener implements CompoundButton.OnCheckedChangeListener {
	final Settings.TabSettingsFragment settings;

	EmoNanaCheckListener(Settings.TabSettingsFragment settings) {
		this.settings = settings;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		MyApplication.settingsEditor.putBoolean("emo_nana", isChecked);
		MyApplication.settingsEditor.apply();
	}
}
