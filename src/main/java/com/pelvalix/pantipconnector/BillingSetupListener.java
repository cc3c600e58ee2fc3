package com.pelvalix.pantipconnector;

import android.util.Log;

import app.billing.play.iab.util.BillingHelper;
import app.billing.play.iab.util.PurchaseResult;

/**
 * Handles the billing setup result. On failure it only logs and toasts.
 */
class BillingSetupListener implements BillingHelper.SetupListener {
    final MainActivity activity;

    BillingSetupListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSetupFinished(PurchaseResult result) {
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
            Log.d("Iab", "Problem setting up In-app Billing: " + result);
            MyApplication.showShortToast("Problem setting up In-app Billing: " + result);
            return;
        }
        // Have we been disposed of in the meantime? If so, quit.
        if (activity.billingHelper == null)
            return;

        // The inventory is queried only when setup is done, nothing is in progress and not disposed.
        if (activity.billingHelper.isSetupDone() && !activity.billingHelper.isAsyncInProgress() && !activity.billingHelper.isDisposed())
            activity.billingHelper.queryInventoryAsync(activity.setupListener);
    }
}
