/*
 * Validates the new email and password typed into the change-email dialog. When both are
 * non-empty, it starts ProfileSettings' ChangeEmailTask on MainActivity.threadPool with the
 * dialog, both values and the progress bar.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class ChangeEmailSubmitClickListener implements View.OnClickListener {
    final ChangeEmailDialogShowListener owner;

    ChangeEmailSubmitClickListener(ChangeEmailDialogShowListener showListener) {
        this.owner = showListener;
    }

    @Override
    public void onClick(View view) {
        String email = ((EditText) owner.view.findViewById(R.id.new_email_ce)).getText().toString();
        String passwordText = ((EditText) owner.view.findViewById(R.id.password_ce)).getText().toString();
        // Only emptiness is checked, so a single space passes. An empty field shows a short toast
        // and returns before any task starts.
        if (email.length() < 1) {
            MyApplication.showShortToast("โปรดใส่อีเมล์");
            return;
        }
        if (passwordText.length() < 1) {
            MyApplication.showShortToast("โปรดใส่รหัสผ่าน");
            return;
        }

        this.owner.owner.profileScreen.new ChangeEmailTask(owner.dialog, email, passwordText, owner.progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
