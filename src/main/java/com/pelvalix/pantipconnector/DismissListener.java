/*
 * Click handler that only dismisses its dialog, whichever button was pressed, while holding a
 * reference to the ChangeNameClickListener that created it.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissListener implements DialogInterface.OnClickListener {
    final ChangeNameClickListener owner;

    DismissListener(ChangeNameClickListener owner) {
        this.owner = owner;
    }

    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
