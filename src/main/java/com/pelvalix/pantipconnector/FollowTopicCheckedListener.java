/*
 * Stores the auto-follow choice from a settings radio group as the int preference
 * "auto_follow_topic2": follow3 gives 3, follow1 gives 1, follow4 gives 4, follow0 gives 0. These
 * are the same numbers FollowTypeSelectedListener sends for its spinner positions.
 */
package com.pelvalix.pantipconnector;

import android.widget.RadioGroup;

class FollowTopicCheckedListener implements RadioGroup.OnCheckedChangeListener {
    final Settings.GeneralSettingsFragment generalSettingsPage;

    public FollowTopicCheckedListener(Settings.GeneralSettingsFragment generalSettingsFragment) {
        this.generalSettingsPage = generalSettingsFragment;
    }

    public void onCheckedChanged(RadioGroup radioGroup, int id) {
        if (id == R.id.follow3) {
            MyApplication.settingsEditor.putInt("auto_follow_topic2", 3);
        } else if (id == R.id.follow1) {
            MyApplication.settingsEditor.putInt("auto_follow_topic2", 1);
        } else if (id == R.id.follow4) {
            MyApplication.settingsEditor.putInt("auto_follow_topic2", 4);
        } else if (id == R.id.follow0) {
            MyApplication.settingsEditor.putInt("auto_follow_topic2", 0);
        }
        // An id outside the four puts nothing new, but apply still runs and the stored value stays
        // as it was.
        MyApplication.settingsEditor.apply();
    }
}
