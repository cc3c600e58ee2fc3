/*
 * Shows the current activity's ad container while neither the is_paid nor the is_license setting
 * is true. Otherwise it hides the container, resets the notification id list, and pauses then
 * destroys the ad view if there is one. MyApplication.currentActivity must already be set.
 */
package com.pelvalix.pantipconnector;

import android.view.View;

import java.util.ArrayList;

final class AdVisibilityRunnable implements Runnable {
    @Override
    public void run() {
        if (!MyApplication.settings.getBoolean("is_paid", false) &&
                !MyApplication.settings.getBoolean("is_license", false)) {
            MyApplication.currentActivity.adContainerView.setVisibility(View.VISIBLE);
        } else {
            MyApplication.currentActivity.adContainerView.setVisibility(View.GONE);
            MyApplication.notificationIds = new ArrayList<>();
            if (MyApplication.currentActivity.adView != null) {
                MyApplication.currentActivity.adView.pause();
                MyApplication.currentActivity.adView.destroy();
            }
        }
    }
}
