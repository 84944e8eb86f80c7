// Stand-in for the mobile ads SDK, which no registry here serves: there is no ad network, so
// an ad "loads" at once and the ad area shows a plain placeholder (see AdView).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {
    /**
     * Completes inside the call with an empty status; the SDK completes later and reports
     * per-adapter status.
     */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        listener.onInitializationComplete(new InitializationStatus());
    }
}
