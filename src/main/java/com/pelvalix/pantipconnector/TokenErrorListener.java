/*
 * OK handler for the missing-token dialog: it cancels the dialog, then finishes the FacebookPage
 * behind the client so login ends there.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class TokenErrorListener implements DialogInterface.OnClickListener {
    final FacebookLoginClient client;

    TokenErrorListener(FacebookLoginClient client) {
        this.client = client;
    }

    public void onClick(DialogInterface dialog, int item) {
        dialog.cancel();
        client.page.finish();
    }
}
