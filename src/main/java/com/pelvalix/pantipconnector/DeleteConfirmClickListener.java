/*
 * Click handler that asks, through an AlertDialog on the new2 activity, whether to clear the held
 * EditText. ClearTextDialogListener clears the field, and DeleteCancelDialogListener just closes
 * the dialog.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class DeleteConfirmClickListener implements View.OnClickListener {
    final new2 newTopicScreen;
    final EditText input;

    DeleteConfirmClickListener(new2 newTopicScreen, EditText input) {
        this.newTopicScreen = newTopicScreen;
        this.input = input;
    }

    @Override
    public void onClick(final View v) {
        MyApplication.animateClickedView(v);
        // An empty field shows no dialog, though the click animation has already played.
        if (this.input.getText().toString().equals(""))
            return;

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this.newTopicScreen);

        // setCancelable(false) stops back presses and outside taps from closing the dialog, so one
        // of the two buttons must be chosen.
        alertDialogBuilder
                .setMessage("คุณต้องการลบข้อความทั้งหมด")
                .setCancelable(false)
                .setPositiveButton(this.newTopicScreen.getString(R.string.txt_delete), new ClearTextDialogListener(this));

        alertDialogBuilder.setNegativeButton(this.newTopicScreen.getString(R.string.txt_cancel), new DeleteCancelDialogListener(this));

        alertDialogBuilder.show();
    }
}
