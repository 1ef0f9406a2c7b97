// Stand-in for Facebook Audience Network's AdSettings (com.facebook.ads), which cannot be had here.
package com.facebook.ads;

/**
 * Global ad settings. Every request of the stand-in fills, so test devices make no difference.
 */
public class AdSettings {
    public static void addTestDevice(String deviceHash) {
    }
}
