/*
 * Builds a new two-button AlertDialog on every click and shows it at once. The ProfileSettings
 * activity serves as the dialog context and supplies both button labels. Each button listener is
 * given this listener rather than the activity.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows a confirmation prompt. The positive button, labelled txt_cancel_change_name, runs
 * NicknameCancelConfirmListener; the negative one only dismisses.
 */
class CancelNicknameClickListener implements View.OnClickListener {
    final ProfileSettings activity;

    CancelNicknameClickListener(ProfileSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // The message is a fixed literal, while both button labels come from string resources.
        builder.setMessage("Please confirm");

        builder.setPositiveButton(activity.getString(R.string.txt_cancel_change_name), new NicknameCancelConfirmListener(this));
        builder.setNegativeButton(activity.getString(R.string.txt_cancel), new NicknameCancelDismissListener(this));
        builder.create().show();
    }
}
