/*
 * Scroll-to-top button for PantipPick: a tap returns the recycler view to its first row and hides
 * the floating button.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

class PantipPickTopButtonListener implements View.OnClickListener {
    final PantipPick pick;

    PantipPickTopButtonListener(PantipPick pick) {
        this.pick = pick;
    }

    /**
     * Same threshold of 50 as the hot-topic list. pick.fab.hide() runs in both cases.
     */
    @Override
    public void onClick(View v) {
        // For example, a first visible position of 120 jumps at once, while 30 animates.
        if (pick.layoutManager.findFirstVisibleItemPosition() > 50) {
            pick.recyclerView.scrollToPosition(0);
        } else {
            pick.recyclerView.smoothScrollToPosition(0);
        }
        pick.fab.hide();
    }
}
