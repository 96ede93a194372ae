/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. It serves no ads: every
 * load reports failure, so the screens run as they do when no ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private AdSize() {
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
