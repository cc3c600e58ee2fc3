/*
 * Dialog button handler that retries the header load by starting a new header loader on the same
 * display, passing the topic URL joined with the page type.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DisplayReloadClickListener implements DialogInterface.OnClickListener {
    final Display.HeaderLoader displayOwner;

    DisplayReloadClickListener(Display.HeaderLoader o) {
        displayOwner = o;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        displayOwner.display.new HeaderLoader().execute(displayOwner.display.topicUrl + displayOwner.display.pageType);
    }
}
