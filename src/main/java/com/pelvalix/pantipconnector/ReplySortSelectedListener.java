/*
 * Maps the reply-sort spinner to Display.sortMode, using default, vote, like, laugh, love,
 * impress, scary and surprised for positions 0 to 7. It then resets to page 1 at the first reply
 * and re-runs CommentsLoader when the topic JSON already holds comments. The first callback only
 * arms the listener.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

class ReplySortSelectedListener implements AdapterView.OnItemSelectedListener {
    final Display display;
    boolean selectionReady = false;

    public ReplySortSelectedListener(Display display) {
        this.display = display;
    }

    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        if (this.selectionReady) {
            if (position == 0) {
                this.display.sortMode = "default";
            } else if (position == 1) {
                this.display.sortMode = "vote";
            } else if (position == 2) {
                this.display.sortMode = "like";
            } else if (position == 3) {
                this.display.sortMode = "laugh";
            } else if (position == 4) {
                this.display.sortMode = "love";
            } else if (position == 5) {
                this.display.sortMode = "impress";
            } else if (position == 6) {
                this.display.sortMode = "scary";
            } else if (position == 7) {
                this.display.sortMode = "surprised";
            }
            this.display.currentPage = 1;
            this.display.commentAnchor = "first_reply";

            // If topicJson is null or lacks a "comments" key, nothing is reloaded; only sortMode
            // and the page reset are stored.
            if (display.topicJson != null && display.topicJson.has("comments")) {
                (display.new CommentsLoader(display)).executeOnExecutor(MainActivity.threadPool);
            }
            this.display.setDialogVisible(View.GONE);
            return;
        }
        this.selectionReady = true;
    }

    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
