/*
 * Click handler that only dismisses the dialog it is attached to, whatever button fired, holding a
 * reference to its Display.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DialogDismissListener implements DialogInterface.OnClickListener {
    final Display display;

    DialogDismissListener(Display display) {
        this.display = display;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
