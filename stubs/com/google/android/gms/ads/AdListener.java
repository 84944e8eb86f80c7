// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network, so
// an ad "loads" at once and the ad area shows a plain placeholder (see AdView).
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(LoadAdError error) {
    }
}
