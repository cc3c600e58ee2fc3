/*
 * Dialog button handler that finishes the Google login activity held by its login-token task,
 * whichever button it is attached to.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {

    final GooglePage.LoginTokenTask loginTask;

    ExitDialogListener(GooglePage.LoginTokenTask loginTask) {
        this.loginTask = loginTask;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        loginTask.googlePage.finish();
    }
}
