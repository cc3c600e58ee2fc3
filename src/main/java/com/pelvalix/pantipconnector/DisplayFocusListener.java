/*
 * When the comment editor loses focus with text in it, that text is passed to the display's
 * updateLogMessage. Gaining focus, or losing it while empty, does nothing.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class DisplayFocusListener implements View.OnFocusChangeListener {

    final Display display;

    DisplayFocusListener(Display display) {
        this.display = display;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus && !display.commentEditText.getText().toString().equals(""))
            display.updateLogMessage(display.commentEditText.getText().toString());
    }
}
