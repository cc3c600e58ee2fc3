package com.pelvalix.pantipconnector;

import android.util.Log;

class InventoryListener implements b.b.a.b.a.e_2.c_2 {
    final MainActivity activity;

    InventoryListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(b.b.a.b.a.f result, b.b.a.b.a.g inventory) {
        Log.d("Iab", "Query inventory finished.");
        // billingHelper is checked first; both early returns leave the purchase state unchanged.
        if (activity.billingHelper == null) {
            MyApplication.showShortToast("Unable to query purchase item");
            return;
        }

        if (result.c()) {
            MyApplication.showShortToast("Failed to query purchase item");
            return;
        }

        Log.d("Iab", "Query inventory was successful.");
        b.b.a.b.a.h remove = inventory.b(MainActivity.removeAdsKey);

        // Passes false when the inventory lacks removeAdsKey or isSupported rejects it.
        MainActivity.applyPurchaseState(remove != null && activity.isSupported(remove), activity);

        Log.d("Iab", "Initial inventory query finished; enabling main UI.");
    }
}
