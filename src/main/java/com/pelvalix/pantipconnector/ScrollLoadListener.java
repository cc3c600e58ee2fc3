/*
 * When the scroll view reaches its bottom, starts one more photo page task on the shared
 * threadPool.
 */
package com.pelvalix.pantipconnector;

class ScrollLoadListener implements InteractiveScrollView.OnBottomReachedListener {
    final MainActivity.ImageInventoryFragment inventoryFragment;

    ScrollLoadListener(MainActivity.ImageInventoryFragment inventoryFragment) {
        this.inventoryFragment = inventoryFragment;
    }

    @Override
    public void onBottomReached() {
        // loadingMore is a static flag shared by every inventory fragment. This listener only sets
        // it and never clears it, so further bottom hits are ignored until other code resets it.
        if (MainActivity.ImageInventoryFragment.loadingMore)
            return;

        MainActivity.ImageInventoryFragment.loadingMore = true;
        new MainActivity.ImageInventoryFragment.PhotoPageTask(inventoryFragment.getActivity()).executeOnExecutor(MainActivity.threadPool);
    }
}
