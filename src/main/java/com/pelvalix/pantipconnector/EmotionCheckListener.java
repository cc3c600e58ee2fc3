/*
 * Writes the emotion switch's new checked state to the layout_show_emotion setting and commits it
 * at once, so the stored value follows the switch on every toggle.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class EmotionCheckListener implements CompoundButton.OnCheckedChangeListener {

    final Settings.LayoutSettingsFragment settingsHost;

    EmotionCheckListener(Settings.LayoutSettingsFragment settingsHost) {
        this.settingsHost = settingsHost;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("layout_show_emotion", isChecked);
        MyApplication.settingsEditor.commit();
    }
}
