/*
 * Selection-change callback for the comment editor. It shows the text formatting tools only while
 * a range of text is selected, and hides them when start equals end, which is a plain caret with
 * nothing selected.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class CommentSelectionListener implements mEditText.SelectionChangeListener {

    final Display display;

    CommentSelectionListener(Display display) {
        this.display = display;
    }

    @Override
    public void onSelectionChange() {
        final int start = display.commentEditText.getSelectionStart();
        final int end = display.commentEditText.getSelectionEnd();
        View textTools = display.findViewById(R.id.text_tools);
        if (start == end) {
            textTools.setVisibility(View.GONE);
        } else {
            textTools.setVisibility(View.VISIBLE);
        }
    }
}
