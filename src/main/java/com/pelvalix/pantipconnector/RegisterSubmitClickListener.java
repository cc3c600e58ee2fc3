package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.EditText;

class RegisterSubmitClickListener implements View.OnClickListener {
    final RegisterDialogShowListener owner;

    RegisterSubmitClickListener(RegisterDialogShowListener owner1) {
        this.owner = owner1;
    }

    @Override
    public void onClick(View view) {
        String email = ((EditText) owner.view.findViewById(R.id.new_email_ce)).getText().toString();
        String pw = ((EditText) owner.view.findViewById(R.id.password_ce)).getText().toString();
        // Only empty fields are rejected, so whitespace or malformed addresses pass. Each check
        // shows its own toast, and the dialog stays open.
        if (email.length() < 1) {
            MyApplication.showShortToast("โปรดใส่อีเมล์");
            return;
        }
        if (pw.length() < 1) {
            MyApplication.showShortToast("โปรดใส่รหัสผ่าน");
            return;
        }

        this.owner.owner.profileScreen.new ChangeEmailTask(owner.dialog, email, pw, owner.progressBar).executeOnExecutor(MainActivity.threadPool);
    }
}
