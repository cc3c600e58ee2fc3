/*
 * Applies the comment-filter spinner to a Display. Each position sets the three only*Comments
 * flags and the static page sizes, then reloads from page 1 at the first reply and hides the
 * dialog. Positions 1 to 3 show 100 comments on a single page. The selectionReady flag swallows
 * the first callback.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

class FilterSelectedListener implements AdapterView.OnItemSelectedListener {
    final Display display;
    /**
     * Stays false until the first onItemSelected call, which only sets it to true.
     */
    boolean selectionReady = false;

    public FilterSelectedListener(Display display) {
        this.display = display;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.selectionReady) {
            // commentsPerPage and pagesPerServerPage are static, so they are shared by every Display.
            if (position == 0) {
                this.display.onlyStarterComments = false;
                this.display.onlyMyComments = false;
                this.display.onlyImageComments = false;
                // Position 0 restores the saved per-page value, default 25; pagesPerServerPage = 100 /
                // commentsPerPage, so 25 gives 4 and 50 gives 2.
                Display.commentsPerPage = MyApplication.settings.getInt("topic_per_page", 25);
                Display.pagesPerServerPage = 100 / Display.commentsPerPage;
            } else if (position == 1) {
                this.display.onlyStarterComments = true;
                this.display.onlyMyComments = false;
                this.display.onlyImageComments = false;
                Display.commentsPerPage = 100;
                Display.pagesPerServerPage = 1;
            } else if (position == 2) {
                this.display.onlyMyComments = true;
                this.display.onlyStarterComments = false;
                this.display.onlyImageComments = false;
                Display.commentsPerPage = 100;
                Display.pagesPerServerPage = 1;
            } else if (position == 3) {
                this.display.onlyImageComments = true;
                this.display.onlyMyComments = false;
                this.display.onlyStarterComments = false;
                Display.commentsPerPage = 100;
                Display.pagesPerServerPage = 1;
            }
            // Any position above 3 leaves the flags and sizes unchanged but still reaches this
            // reload. Page and anchor are reset before loadCurrentPage, so the reload starts at
            // the first reply of page 1 under the new filter.
            this.display.currentPage = 1;
            this.display.commentAnchor = "first_reply";
            this.display.loadCurrentPage();
            this.display.setDialogVisible(View.GONE);
            return;
        }
        // The first call comes from the spinner's initial layout, not from the user.
        this.selectionReady = true;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
