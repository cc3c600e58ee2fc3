// Stands in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request for one ad, made by
// its Builder.
package com.google.android.gms.ads;

public final class AdRequest {

    // 3: no ad to fill the request with, the answer to every request here
    static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
