// Stands in for Google Mobile Ads' AdRequest (com.google.android.gms.ads): a request for one ad, made by
// its Builder. No ad is ever asked for, so test devices and keywords are taken and not kept.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final String DEVICE_ID_EMULATOR = "emulator";

    // 3: no ad to fill the request with, the answer to every request here
    static final int ERROR_CODE_NO_FILL = 3;

    AdRequest() {
    }

    public static final class Builder {

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
