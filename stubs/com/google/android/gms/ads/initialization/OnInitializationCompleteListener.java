/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. It serves no ads: every
 * load reports failure, so the screens run as they do when no ad has loaded.
 */
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
