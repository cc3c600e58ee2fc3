/*
 * When run, turns on the pick list's refresh spinner, but only while picks has length zero and
 * nothing is shown yet.
 */
package com.pelvalix.pantipconnector;

class PantipPickLoadingRunnable implements Runnable {
    final PantipPick pantipPick;

    PantipPickLoadingRunnable(PantipPick pantipPick) {
        this.pantipPick = pantipPick;
    }

    @Override
    public void run() {
        if (pantipPick.picks.length() == 0)
            pantipPick.refreshLayout.setRefreshing(true);
    }
}
