// Stand-in for the AdMob SDK's AdRequest (com.google.android.gms.ads), which cannot be had here.
package com.google.android.gms.ads;

/**
 * An ad request. Every request fills, so test devices make no difference.
 */
public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
