package com.pelvalix.pantipconnector;

import android.view.View;
import android.widget.AdapterView;

class ReplyFilterSelectedListener implements AdapterView.OnItemSelectedListener {
    final Display display;
    boolean selectionReady = false;

    public ReplyFilterSelectedListener(Display display2) {
        this.display = display2;
    }

    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (this.selectionReady) {
            // Position 0 gives filter 3, 1 gives 1, 2 gives 4, and any other position gives 0.
            int filter = 0;
            if (position == 0) {
                filter = 3;
            } else if (position != 1) {
                if (position == 2) {
                    filter = 4;
                }
            } else {
                filter = 1;
            }
            // Runs on AsyncTask's default executor, not on the shared threadPool.
            this.display.new FollowTopicTask(filter).execute(new String[0]);
            this.display.setDialogVisible(8);
            return;
        }
        this.selectionReady = true;
    }

    public void onNothingSelected(AdapterView<?> parent) {
    }
}
