// Stands in for Google Mobile Ads' banner AdView (com.google.android.gms.ads), which needs Google Play
// services: an empty view that loads no ad; each load reports no fill to its listener.
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

    private AdListener listener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null)
            listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
