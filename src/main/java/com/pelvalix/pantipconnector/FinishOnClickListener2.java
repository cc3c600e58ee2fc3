/*
 * Dialog button handler that calls finish on the page loader's display, whichever button was
 * pressed; it does not cancel the dialog itself.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class FinishOnClickListener2 implements DialogInterface.OnClickListener {
    final Display.PageLoader owner;

    FinishOnClickListener2(Display.PageLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        owner.display.finish();
    }
}
