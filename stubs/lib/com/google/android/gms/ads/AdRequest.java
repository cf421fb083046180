// Stand-in for Google Mobile Ads' AdRequest (play-services-ads is not served): a request that carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    public static final String DEVICE_ID_EMULATOR = "emulator";

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String deviceId) {
            // Ignores the id, which the real builder records.
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
