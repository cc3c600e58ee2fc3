/*
 * Handles the result of the in-app billing inventory query. It shows a toast and stops if the
 * activity's billing helper is null or the query failed. Otherwise it looks up the remove-ads
 * purchase by MainActivity.removeAdsKey and passes MainActivity.applyPurchaseState whether that
 * purchase exists and passes activity.isSupported.
 */
package com.pelvalix.pantipconnector;

import android.util.Log;

import app.billing.play.iab.util.BillingHelper;
import app.billing.play.iab.util.Inventory;
import app.billing.play.iab.util.Purchase;
import app.billing.play.iab.util.PurchaseResult;

class InventoryListener implements BillingHelper.QueryInventoryListener {
    final MainActivity activity;

    InventoryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onQueryInventoryFinished(PurchaseResult result, Inventory inventory) {
        Log.d("Iab", "Query inventory finished.");
        if (activity.billingHelper == null) {
            MyApplication.showShortToast("Unable to query purchase item");
            return;
        }

        if (result.isFailure()) {
            MyApplication.showShortToast("Failed to query purchase item");
            return;
        }

        Log.d("Iab", "Query inventory was successful.");
        Purchase remove = inventory.getPurchase(MainActivity.removeAdsKey);

        // A null purchase short-circuits before isSupported is called, so the state applied is
        // false.
        MainActivity.applyPurchaseState(remove != null && activity.isSupported(remove), activity);

        Log.d("Iab", "Initial inventory query finished; enabling main UI.");
    }
}
