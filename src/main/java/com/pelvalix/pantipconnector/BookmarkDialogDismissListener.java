/*
 * Dialog button handler that closes the Bookmark screen by calling its finish method, whichever
 * button was pressed.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class BookmarkDialogDismissListener implements DialogInterface.OnClickListener {
    final Bookmark bookmark;

    BookmarkDialogDismissListener(Bookmark bookmark) {
        this.bookmark = bookmark;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        bookmark.finish();
    }
}
