/*
 * Turns a bookmark SwitchCompat change into a BookmarkToggleTask on the Display, sending "push"
 * when the switch is now on and "pop" when it is off.
 */
package com.pelvalix.pantipconnector;

import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.widget.CompoundButton;

class SwitchToggleListener implements CompoundButton.OnCheckedChangeListener {
    final Display owner;
    final SwitchCompat toggle;

    SwitchToggleListener(Display display, SwitchCompat view) {
        owner = display;
        toggle = view;
    }

    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A change arriving while the switch is unclickable is ignored, so no second task can
        // start while one is pending.
        if (toggle.isClickable()) {
            owner.setDialogVisible(View.GONE);
            // Block further toggles until the task has finished.
            toggle.setClickable(false);
            // The switch already holds its new state when this callback runs, so its state picks
            // the action.
            if (!toggle.isChecked()) {
                owner.new BookmarkToggleTask(owner, toggle).execute("pop");
            } else {
                owner.new BookmarkToggleTask(owner, toggle).execute("push");
            }
        }
    }
}
