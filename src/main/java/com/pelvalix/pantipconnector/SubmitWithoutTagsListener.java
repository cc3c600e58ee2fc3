/*
 * Dialog button handler that goes ahead with new2's topic submission and then closes the dialog.
 */
package com.pelvalix.pantipconnector;

import android.content.DialogInterface;

class SubmitWithoutTagsListener implements DialogInterface.OnClickListener {
    final new2 newTopicActivity;

    public SubmitWithoutTagsListener(new2 newTopicActivity) {
        this.newTopicActivity = newTopicActivity;
    }

    /**
     * This button submits the topic first and only then cancels the dialog.
     */
    public void onClick(DialogInterface dialog, int id) {
        // If submitTopic throws, cancel() is never reached and the dialog stays open.
        this.newTopicActivity.submitTopic();
        dialog.cancel();
    }
}
