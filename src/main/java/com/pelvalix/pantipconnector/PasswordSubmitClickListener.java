package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class PasswordSubmitClickListener implements View.OnClickListener {
    final PasswordDialogShowListener a;

    public PasswordSubmitClickListener(PasswordDialogShowListener passwordDialogShowListener) {
        this.a = passwordDialogShowListener;
    }

    /**
     * Fields are checked in the order current, new, confirm; the first empty one shows a toast and
     * stops the submit.
     */
    public void onClick(View v) {
        String pass = ((EditText) this.a.view.findViewById(R.id.password_current)).getText().toString();
        if (pass.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.a.owner.a.getString(R.string.txt_current_password));
            return;
        }
        String pass2 = ((EditText) this.a.view.findViewById(R.id.password_new)).getText().toString();
        if (pass2.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.a.owner.a.getString(R.string.txt_new_password));
            return;
        }
        String pass3 = ((EditText) this.a.view.findViewById(R.id.password_confirm)).getText().toString();
        if (pass3.length() < 1) {
            MyApplication.showShortToast("โปรดใส่" + this.a.owner.a.getString(R.string.txt_confirm_password));
            return;
        }
        // The values go as typed, with the dialog and progress bar, to ChangePasswordTask on the
        // shared threadPool.
        this.a.owner.a.new ChangePasswordTask(this.a.dialog, pass, pass2, pass3, this.a.progressBar).executeOnExecutor(MainActivity.threadPool, new String[0]);
    }
}
