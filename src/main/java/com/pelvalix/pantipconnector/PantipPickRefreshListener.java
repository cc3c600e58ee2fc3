/*
 * On pull-to-refresh, starts PickLoadTask with argument 1 on the shared MainActivity.threadPool,
 * and that task does the reloading.
 */
package com.pelvalix.pantipconnector;

import android.support.v4.widget.SwipeRefreshLayout;

class PantipPickRefreshListener implements SwipeRefreshLayout.OnRefreshListener {
    final PantipPick pantipPick;

    PantipPickRefreshListener(PantipPick pantipPick) {
        this.pantipPick = pantipPick;
    }

    @Override
    public void onRefresh() {
        pantipPick.new PickLoadTask(1).executeOnExecutor(MainActivity.threadPool);
    }
}
