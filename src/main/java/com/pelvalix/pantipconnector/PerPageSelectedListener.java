/*
 * Applies the per-page spinner. Positions 0, 1 and 2 set the static Display.commentsPerPage to 25,
 * 50 and 100, derive pagesPerServerPage, save the value as "topic_per_page" and refresh from page
 * 1 at the first reply. The first callback only sets selectionReady.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

class PerPageSelectedListener implements AdapterView.OnItemSelectedListener {
    final Display display;
    boolean selectionReady = false;

    public PerPageSelectedListener(Display display) {
        this.display = display;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.selectionReady) {
            if (position == 0) {
                Display.commentsPerPage = 25;
            } else if (position == 1) {
                Display.commentsPerPage = 50;
            } else if (position == 2) {
                Display.commentsPerPage = 100;
            }
            // 25 gives pagesPerServerPage 4, 50 gives 2, 100 gives 1.
            Display.pagesPerServerPage = 100 / Display.commentsPerPage;
            // This is the key FilterSelectedListener reads back when its position 0 restores the
            // normal page size.
            MyApplication.settingsEditor.putInt("topic_per_page", Display.commentsPerPage);
            MyApplication.settingsEditor.apply();
            this.display.currentPage = 1;
            this.display.commentAnchor = "first_reply";
            // Any other position keeps the previous commentsPerPage, but the refresh still runs;
            // it is called directly with a null view.
            this.display.onClick_refresh(null);
            this.display.setDialogVisible(View.GONE);
            return;
        }
        this.selectionReady = true;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
