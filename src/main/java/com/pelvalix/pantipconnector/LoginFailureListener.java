/*
 * OK handler for the Facebook login error dialog: it cancels the dialog, then finishes the
 * FacebookPage behind the client, ending the login attempt.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class LoginFailureListener implements DialogInterface.OnClickListener {
    final FacebookLoginClient client;

    LoginFailureListener(FacebookLoginClient client) {
        this.client = client;
    }

    public void onClick(DialogInterface dialog, int item) {
        dialog.cancel();
        client.page.finish();
    }
}
