/*
 * Stand-in for the Google Mobile Ads SDK, which is not served here. It serves no ads: every
 * load reports failure, so the screens run as they do when no ad has loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.View;

/** An empty banner: it takes no space and loads nothing. */
public class AdView extends View {
    public AdView(Context context) {
        super(context);
        setVisibility(GONE);
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
