/*
 * Dialog button handler that retries a failed page load by starting a new page loader on the same
 * display with the old loader's context and URL.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DisplayRetryClickListener implements DialogInterface.OnClickListener {
    final Display.PageLoader displayOwner;

    DisplayRetryClickListener(Display.PageLoader o) {
        displayOwner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        displayOwner.display.new PageLoader(displayOwner.context).execute(displayOwner.url);
    }
}
