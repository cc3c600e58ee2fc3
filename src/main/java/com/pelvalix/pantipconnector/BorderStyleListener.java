/*
 * Saves the chosen card border style through the shared settings editor as a string code under
 * layout_border: "0" for no border, "1" for drop shadow.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class BorderStyleListener implements RadioGroup.OnCheckedChangeListener {
    final Settings.LayoutSettingsFragment settings;

    BorderStyleListener(Settings.LayoutSettingsFragment fragment) {
        settings = fragment;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.border_no_border) {
            MyApplication.settingsEditor.putString("layout_border", "0");
        } else if (checkedId == R.id.border_drop_shadow) {
            MyApplication.settingsEditor.putString("layout_border", "1");
        }
        // An unmatched id writes nothing, but apply still runs; apply saves in the background,
        // unlike commit.
        MyApplication.settingsEditor.apply();
    }
}
