/*
 * Negative-button handler of the overwrite prompt built in CacheDownloadClickListener. It only
 * dismisses the prompt, so nothing is downloaded.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class DismissClickListener implements DialogInterface.OnClickListener {
    final CacheDownloadClickListener owner;

    public DismissClickListener(CacheDownloadClickListener listener) {
        this.owner = listener;
    }

    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
