// Stand-in for the AdMob SDK's VideoOptions (com.google.android.gms.ads), which cannot be had here.
package com.google.android.gms.ads;

/**
 * Video options of a native ad request. The stand-in ads carry no video, so they change nothing.
 */
public class VideoOptions {
    private VideoOptions() {
    }

    public static class Builder {
        public Builder setStartMuted(boolean startMuted) {
            return this;
        }

        public VideoOptions build() {
            return new VideoOptions();
        }
    }
}
