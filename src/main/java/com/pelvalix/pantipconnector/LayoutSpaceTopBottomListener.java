/*
 * Persists the top/bottom spacing switch state as the boolean layout_space_topbottom.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

// กดบันทึก เว้นช่องว่างบน-ล่าง / Save or not leaving top,bottom padding
class LayoutSpaceTopBottomListener implements CompoundButton.OnCheckedChangeListener {
    final Settings.LayoutSettingsFragment settings;

    LayoutSpaceTopBottomListener(Settings.LayoutSettingsFragment fragment) {
        settings = fragment;
    }

    @Override
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        MyApplication.settingsEditor.putBoolean("layout_space_topbottom", checked);
        // commit writes every pending edit in the shared editor at once and blocks until done; its
        // boolean result is ignored.
        MyApplication.settingsEditor.commit();
    }
}
