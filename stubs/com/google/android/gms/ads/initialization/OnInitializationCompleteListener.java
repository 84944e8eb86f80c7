// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network, so
// an ad "loads" at once and the ad area shows a plain placeholder (see AdView).
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
