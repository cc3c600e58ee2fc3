package com.pelvalix.pantipconnector;

import android.support.v7.widget.LinearLayoutManager;

class PantipPickPageListener extends EndlessRecyclerScrollListener {
    final PantipPick pick;

    PantipPickPageListener(PantipPick pantipPick, LinearLayoutManager linearLayoutManager) {
        super(linearLayoutManager);
        pick = pantipPick;
    }

    @Override
    public void onLoadMore(int page) {
        // refreshLayout may not exist yet, so the spinner is shown only when it does.
        if (pick.refreshLayout != null) {
            pick.refreshLayout.setRefreshing(true);
        }
        // The page number comes from EndlessRecyclerScrollListener and is passed straight to
        // PickLoadTask, where any mode but 1 loads the next page.
        pick.new PickLoadTask(page).execute();
    }
}
