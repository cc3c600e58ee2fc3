package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;

/**
 * Shows a confirmation prompt. The positive button, labelled txt_cancel_change_name, runs
 * RetryListener; the negative one only dismisses.
 */
class ConfirmClickListener2 implements View.OnClickListener {
    final ProfileSettings activity;

    ConfirmClickListener2(ProfileSettings activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("Please confirm");

        builder.setPositiveButton(activity.getString(R.string.txt_cancel_change_name), new RetryListener(this));
        builder.setNegativeButton(activity.getString(R.string.txt_cancel), new DismissClickListener2(this));
        builder.create().show();
    }
}
