/*
 * Saves the left/right spacing switch as the boolean layout_space_leftright, using commit, which
 * writes synchronously on the calling thread, unlike apply.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class LayoutSpaceLeftRightListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.LayoutSettingsFragment settings;

    LayoutSpaceLeftRightListener(Settings.LayoutSettingsFragment fragment) {
        settings = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MyApplication.settingsEditor.putBoolean("layout_space_leftright", checked);
        MyApplication.settingsEditor.commit();
    }
}
