/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. It serves no ads: every
 * load reports failure, so the screens run as they do when no ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new com.google.android.gms.ads.initialization.InitializationStatus());
    }
}
