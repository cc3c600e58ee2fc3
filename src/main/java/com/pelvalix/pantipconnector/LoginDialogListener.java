/*
 * Dialog button listener that opens the Login activity from the held activity and then cancels the
 * dialog; it does not read which.
 */
package com.pelvalix.pantipconnector;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class LoginDialogListener implements DialogInterface.OnClickListener {
    final Activity activity;

    LoginDialogListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent(activity, Login.class);
        activity.startActivity(intent);
        dialog.cancel();
    }
}
