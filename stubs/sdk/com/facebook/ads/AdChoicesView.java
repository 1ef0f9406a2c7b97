// Stand-in for Facebook Audience Network's AdChoicesView (com.facebook.ads), which cannot be had
// here: an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The AdChoices mark of a native ad; the stand-in draws nothing.
 */
public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAd nativeAd, boolean expandable) {
        super(context);
    }
}
