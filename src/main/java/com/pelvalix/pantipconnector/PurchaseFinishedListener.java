/*
 * Handles the end of a billing purchase started from MainActivity. It logs the result, stops if
 * the activity's billingHelper is null, and sends an analytics event on failure. A successful
 * purchase must pass activity.isSupported, or an error dialog shows. If the purchase's SKU equals
 * MainActivity.removeAdsKey, a success dialog opens and the paid status is set.
 */
package com.pelvalix.pantipconnector;

import android.app.AlertDialog;
import android.util.Log;

import app.billing.play.iab.util.BillingHelper;
import app.billing.play.iab.util.Purchase;
import app.billing.play.iab.util.PurchaseResult;

class PurchaseFinishedListener implements BillingHelper.PurchaseListener {
    final MainActivity activity;

    PurchaseFinishedListener(MainActivity this_) {
        this.activity = this_;
    }

    @Override
    public void onPurchaseFinished(PurchaseResult result, Purchase purchase) {
        // Logged before the null check, so every callback leaves a debug line.
        Log.d("Iab", "Purchase finished: " + result + ", purchase: " + purchase);

        // quit if the billing helper is gone
        if (activity.billingHelper == null) return;

        // Every failure returns after the analytics event. Only response code 7 adds a dialog,
        // titled ALREADY OWNED; other failures end silently.
        if (result.isFailure()) {
            MyApplication.sendAnalyticsEvent("Purchase", "RemoveAds", result.toString(), 0);

            if (result.getResponse() == 7) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
                alertDialogBuilder.setTitle("ALREADY OWNED");
                alertDialogBuilder
                        .setMessage("\u0e04\u0e38\u0e13\u0e40\u0e04\u0e22\u0e0b\u0e37\u0e49\u0e2d\u0e25\u0e1a\u0e42\u0e06\u0e29\u0e13\u0e32\u0e41\u0e25\u0e49\u0e27\u0e02\u0e36\u0e49\u0e19 already owned \u0e42\u0e1b\u0e23\u0e14\u0e43\u0e0a\u0e49\u0e41\u0e2d\u0e1b\u0e44\u0e1b\u0e0b\u0e31\u0e01\u0e1e\u0e31\u0e01 \u0e40\u0e02\u0e49\u0e32\u0e2d\u0e2d\u0e01\u0e08\u0e32\u0e01\u0e41\u0e2d\u0e1b\u0e1a\u0e48\u0e2d\u0e22\u0e46 \u0e41\u0e25\u0e49\u0e27\u0e42\u0e06\u0e29\u0e13\u0e32\u0e08\u0e30\u0e2b\u0e32\u0e22\u0e44\u0e1b\u0e40\u0e2d\u0e07\u0e04\u0e23\u0e31\u0e1a")
                        .setCancelable(false)
                        .setPositiveButton(activity.getResources().getString(R.string.txt_ok), new FbCancelDialogListener(this));

                alertDialogBuilder.show();
            }
            return;
        }

        // A purchase that fails this check gets an error dialog and returns, so setPaidStatus is
        // never reached.
        if (!activity.isSupported(purchase)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder.setTitle("Error purchasing");
            alertDialogBuilder
                    .setMessage("Authenticity verification failed.")
                    .setCancelable(false)
                    .setPositiveButton(activity.getResources().getString(R.string.txt_ok), new FbDialogCancelListener(this));

            alertDialogBuilder.show();
            return;
        }


        // A verified purchase with any other SKU falls through with no dialog and no status
        // change.
        if (purchase.getSku().equals(MainActivity.removeAdsKey)) {
            // bought the premium upgrade!
            Log.d("Iab", "Purchase is premium upgrade. Congratulating user.");

            MyApplication.sendAnalyticsEvent("Purchase", "RemoveAds", "success", 32L);

            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
            alertDialogBuilder
                    .setMessage(activity.getString(R.string.txt_purchase_success))
                    .setCancelable(false)
                    .setPositiveButton(activity.getResources().getString(R.string.txt_ok), new PurchaseSuccessDialogListener(this));

            alertDialogBuilder.show();
            // Runs right after show(), so the paid status is set whether or not the user taps OK.
            MainActivity.setPaidStatus(true, activity);
        }
    }
}
