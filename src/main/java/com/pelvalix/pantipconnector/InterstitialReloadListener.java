package com.pelvalix.pantipconnector;

// รีเฟรช Ad / Refresh the Ad
final class InterstitialReloadListener extends com.google.android.gms.ads.a_2 {
    InterstitialReloadListener() {
        super();
    }

    @Override
    public void a() {
        // Each call builds a fresh request from the shared interstitialRequestBuilder.
        MyApplication.interstitialAd.a(MyApplication.interstitialRequestBuilder.a());
    }
}
