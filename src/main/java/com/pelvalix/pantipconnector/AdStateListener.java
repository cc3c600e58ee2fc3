/*
 * Ad listener that copies each ad load outcome into the shared static MyApplication.adsEnabled
 * flag. A failed load sets it true and a successful load sets it false.
 */
package com.pelvalix.pantipconnector;

import com.google.android.gms.ads.AdListener;

class AdStateListener extends AdListener {
    final MyApplication.AdFragment owner;

    public AdStateListener(MyApplication.AdFragment adFragment) {
        this.owner = adFragment;
    }

    @Override
    public void onAdClosed() {
        super.onAdClosed();
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        // A loaded ad clears adsEnabled; onAdClosed, onAdLeftApplication and onAdOpened only call super.
        MyApplication.adsEnabled = false;
    }

    @Override
    public void onAdOpened() {
        super.onAdOpened();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // A failure sets the flag back to true whatever errorCode is; the code is only forwarded
        // to super.
        MyApplication.adsEnabled = true;
    }
}
