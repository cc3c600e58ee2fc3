/*
 * Checks the nickname dialog's two fields and starts NicknameRequestTask when both hold text. It
 * reaches the dialog, view and progress bar through owner, and the activity one step further
 * through owner.owner.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

/**
 * Set on the positive button once the dialog is shown, so a failed check leaves the dialog open.
 */
class NicknameSubmitClickListener implements View.OnClickListener {
    final NicknameDialogShowListener owner;

    NicknameSubmitClickListener(NicknameDialogShowListener dialogShowListener) {
        owner = dialogShowListener;
    }

    public void onClick(View view) {
        EditText name = owner.view.findViewById(R.id.new_name);
        String new_name = name.getText().toString();
        // Both fields must be non-empty. An empty one shows a toast and nothing is sent.
        if (new_name.length() < 1) {
            // The toast joins a fixed prefix to the activity's label string for the field that is
            // missing.
            MyApplication.showShortToast("โปรดใส่" + owner.owner.activity.getString(R.string.txt_request_name));
            return;
        }
        // The same EditText variable is reused for the password field.
        name = owner.view.findViewById(R.id.password);
        String new_password = name.getText().toString();
        if (new_password.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + owner.owner.activity.getString(R.string.txt_confirm_password));
            return;
        }
        // The task receives the dialog and progress bar and runs on the shared pool.
        owner.owner.activity.new NicknameRequestTask(owner.dialog, new_name, new_password, owner.progress).executeOnExecutor(MainActivity.threadPool, new String[0]);
    }
}
