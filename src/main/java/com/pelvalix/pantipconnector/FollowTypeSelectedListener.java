/*
 * Turns a follow-type spinner choice on a Display into a FollowTopicTask and then hides the
 * dialog. The first onItemSelected call only arms the listener, so the spinner's initial layout
 * does not start a task.
 */
package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

class FollowTypeSelectedListener implements AdapterView.OnItemSelectedListener {
    final Display display;
    /**
     * False until the first callback; that callback comes from the spinner's setup, not the user.
     */
    boolean selectionReady = false;

    public FollowTypeSelectedListener(Display display) {
        this.display = display;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (this.selectionReady) {
            // Position 0 gives follow type 3, 1 gives 1, 2 gives 4, and any other position gives 0.
            int followType = 0;
            if (position == 0) {
                followType = 3;
            } else if (position != 1) {
                if (position == 2) {
                    followType = 4;
                }
            } else {
                followType = 1;
            }
            // execute() is used here rather than MainActivity.threadPool, so the task runs on
            // AsyncTask's default serial executor.
            this.display.new FollowTopicTask(followType).execute();
            this.display.setDialogVisible(View.GONE);
            return;
        }
        this.selectionReady = true;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
}
