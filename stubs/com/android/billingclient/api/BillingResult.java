// Stand-in for the Play billing library, which no registry here serves: the app has no billing
// service to talk to, so this client always answers unpaid (see BillingClient).
package com.android.billingclient.api;

public class BillingResult {
    private final int responseCode;

    BillingResult(int responseCode) {
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }
}
