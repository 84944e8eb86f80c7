// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network, so
// an ad "loads" at once and the ad area shows a plain placeholder (see AdView).
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** A plain view for the ad area; loading an ad reports success to the listener at once. */
public class AdView extends View {
    private AdListener adListener;

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoading() {
        return false;
    }

    /**
     * Calls back inside loadAd itself and never reports a failure; the SDK calls back later and
     * may call onAdFailedToLoad.
     */
    public void loadAd(AdRequest adRequest) {
        if (adListener != null) {
            adListener.onAdLoaded();
        }
    }

    public void resume() {
    }
}
