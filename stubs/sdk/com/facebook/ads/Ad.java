// Stand-in for Facebook Audience Network's Ad (com.facebook.ads), which cannot be had here.
package com.facebook.ads;

/**
 * Any Audience Network ad, as its listeners see it.
 */
public interface Ad {
}
