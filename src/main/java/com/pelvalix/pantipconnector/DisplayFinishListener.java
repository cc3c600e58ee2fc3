/*
 * Dialog button handler that closes the topic screen reached through the given header loader's
 * display field.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DisplayFinishListener implements DialogInterface.OnClickListener {
    final Display.HeaderLoader displayOwner;

    DisplayFinishListener(Display.HeaderLoader o) {
        displayOwner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        displayOwner.display.finish();
    }
}
