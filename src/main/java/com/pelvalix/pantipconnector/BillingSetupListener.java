package com.pelvalix.pantipconnector;

import android.util.Log;

import b.b.a.b.a.e_2;
import b.b.a.b.a.f;

/**
 * Handles the billing setup result. On failure it only logs and toasts.
 */
class BillingSetupListener implements e_2.b_2 {
    final MainActivity activity;

    BillingSetupListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(f result) {
        if (!result.d()) {
            // Oh noes, there was a problem.
            Log.d("Iab", "Problem setting up In-app Billing: " + result);
            MyApplication.showShortToast("Problem setting up In-app Billing: " + result);
            return;
        }
        // Have we been disposed of in the meantime? If so, quit.
        if (activity.billingHelper == null)
            return;

        // a(setupListener) is called only when e() is true and both c() and d() are false.
        if (activity.billingHelper.e() && !activity.billingHelper.c() && !activity.billingHelper.d())
            activity.billingHelper.a(activity.setupListener);
    }
}
