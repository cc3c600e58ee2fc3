package com.pelvalix.pantipconnector;

import com.google.android.gms.ads.AdListener;

class AdStateListener extends AdListener {
    final MyApplication.AdFragment owner;

    public AdStateListener(MyApplication.AdFragment adFragment) {
        this.owner = adFragment;
    }

    @Override
    public void a() {
        super.a();
    }

    @Override
    public void c() {
        super.c();
    }

    @Override
    public void d() {
        super.d();
        // d() clears adsEnabled; the a, c and e overrides only call super.
        MyApplication.adsEnabled = false;
    }

    @Override
    public void e() {
        super.e();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        // A failed load sets adsEnabled back to true.
        MyApplication.adsEnabled = true;
    }
}
