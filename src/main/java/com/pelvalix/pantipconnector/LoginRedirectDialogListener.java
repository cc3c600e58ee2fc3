/*
 * Dialog button listener that logs the user out through MainActivity.logout. It then opens Login
 * through MyApplication.startActivityWithOptions with null options.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class LoginRedirectDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;

    LoginRedirectDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Logout runs before Login starts, and this handler leaves the dialog open.
        MainActivity.logout(this.activity);
        Intent intent = new Intent(this.activity, Login.class);
        MyApplication.startActivityWithOptions(this.activity, intent, null);
    }
}
