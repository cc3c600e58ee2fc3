/*
 * Ad listener that requests a fresh interstitial ad each time the shown one is closed, building
 * the request from the shared builder.
 */
package com.pelvalix.pantipconnector;

// รีเฟรช Ad / Refresh the Ad
final class InterstitialReloadListener extends com.google.android.gms.ads.AdListener {
    InterstitialReloadListener() {
        super();
    }

    @Override
    public void onAdClosed() {
        MyApplication.interstitialAd.loadAd(MyApplication.interstitialRequestBuilder.build());
    }
}
