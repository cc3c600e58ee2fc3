/*
 * Click handler for new2 that animates the tapped view and then flips imageContainer's visibility.
 * The soft keyboard is hidden only when the container is being shown.
 */
package com.pelvalix.pantipconnector;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Toggles imageContainer between GONE and VISIBLE.
 */
class ToggleEmoticonPanelClickListener implements View.OnClickListener {
    final new2 activity;

    ToggleEmoticonPanelClickListener(new2 activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        MyApplication.animateClickedView(v);

        // Only GONE counts as hidden, so an INVISIBLE container goes to the else branch and
        // becomes GONE; it then needs a second tap to show.
        if (activity.imageContainer.getVisibility() == View.GONE) {
            activity.imageContainer.setVisibility(View.VISIBLE);
            // When the container is shown, the soft keyboard is hidden from the focused view. With
            // no focused view, the keyboard is left as is.
            View view = activity.getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Flag 0 hides the keyboard whether it was opened explicitly or implicitly.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
        else {
            activity.imageContainer.setVisibility(View.GONE);
        }
    }
}
