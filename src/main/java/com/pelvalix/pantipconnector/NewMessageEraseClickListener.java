/*
 * Guards the erase button of a message field: a tap on text that is not empty opens a yes/no
 * prompt whose delete and cancel buttons are served by ClearTextClickListener and
 * ClearTextCancelListener. Both get this listener, whose package-visible activity and input fields
 * expose the screen and the field.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

/**
 * Does nothing when the field is already empty. Otherwise it asks before clearing all text.
 */
class NewMessageEraseClickListener implements View.OnClickListener {
    final NewMessage activity;
    final EditText input;

    NewMessageEraseClickListener(NewMessage activity, EditText input) {
        this.activity = activity;
        this.input = input;
    }

    @Override
    public void onClick(View v) {
        // The text is compared as a String, so only a truly empty field skips the prompt, and a
        // lone space still asks.
        if (input.getText().toString().equals(""))
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage("คุณต้องการลบข้อความทั้งหมด");

        // Back presses and outside taps cannot close the prompt, so one of its two buttons must be
        // chosen.
        builder.setCancelable(false);

        builder.setPositiveButton(activity.getString(R.string.txt_delete), new ClearTextClickListener(this));
        builder.setNegativeButton(activity.getString(R.string.txt_cancel), new ClearTextCancelListener(this));
        AlertDialog alert = builder.create();
        alert.show();
    }
}
