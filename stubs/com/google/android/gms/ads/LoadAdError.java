/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. It serves no ads: every
 * load reports failure, so the screens run as they do when no ad has loaded.
 */
package com.google.android.gms.ads;

public class LoadAdError {
    private final String message;

    public LoadAdError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
