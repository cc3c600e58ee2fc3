/*
 * Writes the bookmark switch's new checked state to the layout_show_bookmark setting and commits
 * it at once, so the stored value follows the switch on every toggle.
 */
package com.pelvalix.pantipconnector;

import android.widget.CompoundButton;

class BookmarkCheckListener implements CompoundButton.OnCheckedChangeListener {

    final Settings.LayoutSettingsFragment settingsHost;

    BookmarkCheckListener(Settings.LayoutSettingsFragment settingsHost) {
        this.settingsHost = settingsHost;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView,
                                 boolean isChecked) {
        MyApplication.settingsEditor.putBoolean("layout_show_bookmark", isChecked);
        MyApplication.settingsEditor.commit();
    }
}
